// Stand-in for the host platform: a time field (value: Integer seconds of day).
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
}
