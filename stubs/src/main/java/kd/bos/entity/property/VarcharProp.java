// Stand-in for the host platform: a varchar field.
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {
}
