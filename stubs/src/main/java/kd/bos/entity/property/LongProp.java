// Stand-in for the host platform: a long field, also the type of the long primary keys (value: Long).
package kd.bos.entity.property;

public class LongProp extends PKFieldProp {
}
