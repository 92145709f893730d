// Stand-in for the host platform: the type of a referenced entity (a base-data field's getComplexType()).
package kd.bos.entity;

public class RefEntityType extends BasedataEntityType {

    public RefEntityType(String name) {
        super(name);
    }
}
