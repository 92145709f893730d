// Stand-in for the host platform: the shape of a DynamicObject (name, owner, ordered properties).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final IDataEntityType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    /** A top-level type, e.g. the flat row type of a query whose properties are the select columns. */
    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, IDataEntityType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Appends a property; a DynamicProperty without owner gets this type as its owner. */
    public void registerSimpleProperty(IDataEntityProperty prop) {
        if (prop instanceof DynamicProperty && prop.getParent() == null) {
            ((DynamicProperty) prop).setParent(this);
        }
        properties.add(prop);
    }
}
