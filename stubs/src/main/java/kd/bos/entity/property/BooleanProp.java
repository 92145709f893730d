// Stand-in for the host platform: a boolean field (value: Boolean).
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
