// Stand-in for the host platform: loading, saving and deleting business data (in-memory store).
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.MemoryStore;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static Object[] save(DynamicObject[] objs) {
        return MemoryStore.save(objs);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> found = MemoryStore.load(new Object[] {pk}, EntityMetadataCache.getDataEntityType(entityName));
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> found = MemoryStore.load(EntityMetadataCache.getDataEntityType(entityName), filters, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /**
     * selectProperties is ignored here, so every property is loaded, unlike the platform, which
     * loads only the listed ones.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return MemoryStore.load(EntityMetadataCache.getDataEntityType(entityName), filters, null, Integer.MAX_VALUE)
                .toArray(new DynamicObject[0]);
    }

    public static void delete(String entityName, QFilter[] filters) {
        MemoryStore.delete(entityName, MemoryStore.load(EntityMetadataCache.getDataEntityType(entityName), filters, null,
                Integer.MAX_VALUE).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
