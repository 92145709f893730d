// Stand-in for the host platform: the layout element of a form control.
package kd.bos.metadata.form;

public class ControlAp<T> {
}
