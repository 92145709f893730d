// Stand-in for the host platform: a decimal field (value: BigDecimal).
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    int scale;

    public int getScale() {
        return scale;
    }
}
