// Stand-in for the host platform: an integer field (value: Integer), a number field without decimals.
package kd.bos.entity.property;

public class IntegerProp extends DecimalProp {

    @Override
    public int getScale() {
        return 0;
    }
}
