// Stand-in for the host platform: a multi-select base-data field (value: MulBasedataDynamicObjectCollection).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends AbstractBasedataField implements ICollectionProperty {

    DynamicObjectType itemType;

    /** The row type: "fbasedataid" (the base data) and "fbasedataid_id" (its id). */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
