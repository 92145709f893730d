// Stand-in for the host platform: a base-data field whose entity is chosen per row by a type field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    String typePropName;

    public String getTypePropName() {
        return typePropName;
    }
}
