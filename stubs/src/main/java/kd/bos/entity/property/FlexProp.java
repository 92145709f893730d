// Stand-in for the host platform: a flex (auxiliary) field.
package kd.bos.entity.property;

public class FlexProp extends AbstractBasedataField {

    String basePropertyKey;

    /** The key of the field that controls it (the flex field itself unless the metadata names another). */
    public String getBasePropertyKey() {
        return basePropertyKey;
    }
}
