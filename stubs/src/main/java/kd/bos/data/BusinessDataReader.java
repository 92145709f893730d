// Stand-in for the host platform: loads data objects by primary key (in-memory store).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.store.MemoryStore;

public class BusinessDataReader {

    /** One object of the given (sub-)type per existing id. */
    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type, boolean loadReferenceData) {
        return MemoryStore.load(pkIds, type).toArray(new DynamicObject[0]);
    }
}
