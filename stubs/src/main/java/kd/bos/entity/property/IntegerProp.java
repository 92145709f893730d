// Stand-in for the host platform: an integer field (value: Integer).
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
}
