/*
 * Holds per-import caches that validation threads share: base data looked up per import value, a
 * reverse lookup of the same base data by primary key, permission tables, existing entity objects,
 * failed field values and admin divisions. All maps are concurrent, so one instance can be read
 * and filled by several threads at once. addBaseDataDy stores each batch once in basedataTable and
 * mirrors every stored element by its primary key in basedataIdMap, so both lookups decode the
 * same stored form. Serialized forms can only be read back because the DynamicObjectType is
 * registered in basedataSelectType while they are written. Atomic counters record how many objects
 * went off-heap or into compressed bytes.
 */
package kd.hr.impt.core.validate.dto;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.cache.EHcacheDiskCacheManager;
import kd.hr.hies.common.cache.NettyOutJVMHeapManager;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.Pair;
import kd.hr.hies.common.util.TextCompressUtil;

/**
 * Per-import cache of looked-up base data keyed by "entityNumber&baseEntityId&fieldId". Entries
 * start as live DynamicObjects and, once a key holds F7CacheMaxCount import values, later ones are
 * stored off-heap as a Pair or, once the off-heap buffer is full, as compressed bytes, so one list
 * may hold both of these two forms.
 */
public class BaseDataContainer {
    private static final Log LOGGER = LogFactory.getLog(BaseDataContainer.class);
    //缓存管理器的创建锁
    private ReentrantLock createLock = new ReentrantLock();
    /**
     * key  entityNumber & baseEntityId & fieldId
     * value  类型
     */
    private ConcurrentHashMap<String, DynamicObjectType> basedataSelectType;
    /**
     * key  entityNumber & baseEntityId & fieldId
     * value  key   导入值
     * value  value   根据不同情况，要么是DynamicObject，要么是压缩后的序列化字节码，要么是一个Pair
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<Object, List<Object>>> basedataTable;
    /**
     * 按主键反查，数据形态在某个场景为具体值，某个场景可能为Pair或字节码
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<Object, Object>> basedataIdMap;
    /**
     * This class never writes this map; it is filled and read only through getRefBillIdMap.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<Object, Object>> refBillIdMap;
    /**
     * Filled only by merging in addExistsEntityDyMap; the getter hands out the live map.
     */
    private ConcurrentHashMap<Object, DynamicObject> existsEntityDyMap;
    private ConcurrentHashMap<String, Map<Object, Object>> validateFailedBillDataFieldVaues;
    //<实体编码, 有权限的业务单元ID>
    private Map<String, List<Long>> permBUMap;

    /**
     * The outer key is the parent entity number and the inner key is "baseDataEntityNum#fieldNum";
     * the value is the set of permitted base data IDs.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, Set<Long>>> dataRulePermBasedataTable;
    //<基础资料编码， <使用组织ID,List<被管控的基础资料ID>>>
    private ConcurrentHashMap<String, ConcurrentHashMap<Long, List<Long>>> controlledBDPermTable;
    //权限
    private ConcurrentHashMap<String, Map<Object, Boolean>> mainOrgPerm;
    private ConcurrentHashMap<String, Long> adminDivisionMap;

    //对象压缩字节码统计
    private AtomicInteger byteDyCount = new AtomicInteger(0);
    /**
     * Running total of compressed byte array lengths, paired with byteDyCount.
     */
    private AtomicInteger byteDyLength = new AtomicInteger(0);

    //对象堆外缓存
    private AtomicInteger outJVMHeapCount = new AtomicInteger(0);
    private AtomicInteger diskCacheCount = new AtomicInteger(0);
    /**
     * Written without synchronization by whichever thread stored off-heap last; it holds the
     * manager's put position after that store.
     */
    private int outJVMHeapUseSize;
    /**
     * Volatile so that the double-checked creation in createNettyOutJVMHeapManager publishes a
     * fully built manager to every thread.
     */
    private volatile NettyOutJVMHeapManager outJVMHeapManager;
    /**
     * Set only by createEHcacheDiskCacheManager, under the same createLock as the off-heap
     * manager.
     */
    private EHcacheDiskCacheManager diskCacheManager;

    /**
     * Every map starts empty and the counters start at zero. Both cache managers are created
     * lazily on first need.
     */
    public BaseDataContainer() {
        basedataSelectType = new ConcurrentHashMap<>(16);
        basedataTable = new ConcurrentHashMap<>(16);
        basedataIdMap = new ConcurrentHashMap<>(16);
        refBillIdMap = new ConcurrentHashMap<>(16);
        permBUMap = Maps.newConcurrentMap();
        dataRulePermBasedataTable = new ConcurrentHashMap<>(16);
        controlledBDPermTable = new ConcurrentHashMap<>(16);
        existsEntityDyMap = new ConcurrentHashMap<>(16);
        validateFailedBillDataFieldVaues = new ConcurrentHashMap<>(16);
        mainOrgPerm = new ConcurrentHashMap<>(16);
        adminDivisionMap = new ConcurrentHashMap<>(16);
    }

    /**
     * Returns null when the key has no map or the map is empty. Otherwise it builds a new HashMap
     * by decoding each import value through getBaseDataDy. Live entries come back as the same
     * cached instances, while serialized entries are deserialized into new objects on every call.
     */
    public Map<Object, List<DynamicObject>> getBaseDataDyMap(String entityNumber, String baseEntityId, String fieldId) {
        // For example, ("e1", "b1", "f1") gives the key "e1&b1&f1". The same joining is used by
        // every base data method in this class.
        String key = entityNumber + "&" + baseEntityId + "&" + fieldId;
        ConcurrentHashMap<Object, List<Object>> map = basedataTable.get(key);
        if (ObjectUtils.isEmpty(map)) {
            return null;
        }
        Map<Object, List<DynamicObject>> tmpMap = Maps.newHashMapWithExpectedSize(map.size());
        map.forEach((entryKey, val) -> {
            tmpMap.put(entryKey, getBaseDataDy(entityNumber, baseEntityId, fieldId, entryKey));
        });
        return tmpMap;
    }

    public List<DynamicObject> getBaseDataDy(String entityNumber, String baseEntityId, String fieldId, Object importValue) {
        String key = entityNumber + "&" + baseEntityId + "&" + fieldId;
        ConcurrentHashMap<Object, List<Object>> map = basedataTable.get(key);
        if (map == null) {
            return null;
        }
        List<Object> list = map.get(importValue);
        // An empty list is treated the same as a miss.
        if (ObjectUtils.isEmpty(list)) {
            return null;
        }
        // The first element decides the decoding; a list past the cache limit may mix Pair and
        // byte[] elements (the off-heap buffer can fill partway through a batch), and the "byte"
        // and "pair" decodings each read both.
        Object obj = list.get(0);
        if (obj instanceof DynamicObject) {
            return objectToDynamicObject(key, list, "dy", importValue);
        }
        if (obj instanceof byte[]) {
            return objectToDynamicObject(key, list, "byte", importValue);
        }
        if (obj instanceof Pair) {
            return objectToDynamicObject(key, list, "pair", importValue);
        }
        if (obj instanceof String) {
            return objectToDynamicObject(key, list, "disk", importValue);
        }

        // An element of any other type gives null, which looks the same as a miss to the caller.
        return null;
    }

    public void addBaseDataDy(String entityNumber, String baseEntityId, String fieldId, Object importValue, List<DynamicObject> newDynamicObjects) {
        // Null or empty input is ignored, so a stored import value never maps to an empty list.
        if (newDynamicObjects == null || newDynamicObjects.size() == 0) {
            return;
        }
        String key = entityNumber + "&" + baseEntityId + "&" + fieldId;
        ConcurrentHashMap<Object, List<Object>> map = basedataTable.get(key);
        // The plain get is a lock-free fast path. computeIfAbsent then makes concurrent first
        // writers share one inner map.
        if (map == null) {
            map = basedataTable.computeIfAbsent(key, val -> new ConcurrentHashMap<>(16));
        }
        Map<Object, Object> tempMap = Maps.newHashMapWithExpectedSize(newDynamicObjects.size());
        // The storage form is chosen from how many import values the key already holds, before
        // this one is put.
        List<Object> objects = dynamicObjectToObject(newDynamicObjects, tempMap, key);
        // put replaces any earlier list for the same import value, but the basedataIdMap entries
        // written for the old list stay.
        map.put(importValue, objects);
        // The stored form is mirrored under each primary key, not a copy of it. If a primary key
        // appears under two import values, it points to whichever was written last.
        tempMap.forEach((pkid, obj) -> addBasedataIdMap(key, pkid, obj));
    }

    public DynamicObject getBasedataIdMap(String entityNumber, String baseEntityId, String fieldId, Object id) {
        // A null baseEntityId returns null at once rather than building a key that contains
        // "null".
        if (baseEntityId == null) {
            return null;
        }
        String key = entityNumber + "&" + baseEntityId + "&" + fieldId;
        ConcurrentHashMap<Object, Object> map = basedataIdMap.get(key);
        if (map == null) {
            return null;
        }
        // The single stored element is wrapped in a singleton list so it can reuse the list
        // decoder. The result is null on a miss, on an unknown element type, or when decoding
        // failed and the decoder dropped the element.
        Object obj = map.get(id);
        List<DynamicObject> dys = null;
        if (obj instanceof DynamicObject) {
            dys = objectToDynamicObject(key, Collections.singletonList(obj), "dy", id);
        } else if (obj instanceof byte[]) {
            dys = objectToDynamicObject(key, Collections.singletonList(obj), "byte", id);
        } else if (obj instanceof Pair) {
            dys = objectToDynamicObject(key, Collections.singletonList(obj), "pair", id);
        } else if (obj instanceof String) {
            dys = objectToDynamicObject(key, Collections.singletonList(obj), "disk", id);
        }
        if (dys != null && dys.size() > 0) {
            return dys.get(0);
        }
        return null;
    }

    private void addBasedataIdMap(String key, Object id, Object value) {
        ConcurrentHashMap<Object, Object> map = basedataIdMap.get(key);
        if (map == null) {
            map = basedataIdMap.computeIfAbsent(key, val -> new ConcurrentHashMap<>(16));
        }
        map.put(id, value);
    }

    public List<Long> getPermBU(String entityNumber) {
        return permBUMap.get(entityNumber);
    }

    public void setPermBU(String entityNumber, List<Long> permBU) {
        permBUMap.put(entityNumber, permBU);
    }

    /**
     * Returns null when either the parent entity or the "baseDataEntityNum#fieldNum" entry is
     * absent; for example, "b1" and "f1" are looked up as "b1#f1".
     */
    public Set<Long> getDataRulePermBasedata(String parentEntityNum, String baseDataEntityNum, String fieldNum) {
        ConcurrentHashMap<String, Set<Long>> map = dataRulePermBasedataTable.get(parentEntityNum);
        if (map == null) {
            return null;
        }
        return map.get(baseDataEntityNum + "#" + fieldNum);
    }

    public void addDataRulePermBasedata(String parentEntityNum, String baseDataEntityNum, String fieldNum, Set<Long> dataRulePermBasedata) {
        ConcurrentHashMap<String, Set<Long>> map = dataRulePermBasedataTable.get(parentEntityNum);
        if (map == null) {
            map = dataRulePermBasedataTable.computeIfAbsent(parentEntityNum, val -> new ConcurrentHashMap<>(16));
        }
        // ConcurrentHashMap rejects null values, so a null set throws NullPointerException here
        // instead of being cached.
        map.put(baseDataEntityNum + "#" + fieldNum, dataRulePermBasedata);
    }

    /**
     * The live nested map is returned, so callers see and make changes in place.
     */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, Set<Long>>> getAllDataRulePermBasedata() {
        return dataRulePermBasedataTable;
    }

    /**
     * Returns null when either the entity number or the use organization has no entry.
     */
    public List<Long> getControlledBDPermTable(String entityNumber, Long useOrgId) {
        ConcurrentHashMap<Long, List<Long>> map = controlledBDPermTable.get(entityNumber);
        if (map == null) {
            return null;
        }
        return map.get(useOrgId);
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<Long, List<Long>>> getAllControlledBDPermTable() {
        return controlledBDPermTable;
    }

    public void setControlledBDPermTable(String entityNumber, Long useOrgId, List<Long> controlledBD) {
        ConcurrentHashMap<Long, List<Long>> map = controlledBDPermTable.get(entityNumber);
        if (map == null) {
            map = controlledBDPermTable.computeIfAbsent(entityNumber, val -> new ConcurrentHashMap<>(16));
        }
        map.put(useOrgId, controlledBD);
    }

    public Map<Object, DynamicObject> getExistsEntityDyMap() {
        return existsEntityDyMap;
    }

    /**
     * Entries are merged in, and an existing key is overwritten by the incoming value.
     */
    public void addExistsEntityDyMap(Map<Object, DynamicObject> existsEntityDyMap) {
        this.existsEntityDyMap.putAll(existsEntityDyMap);
    }

    public ConcurrentHashMap<String, Map<Object, Object>> getValidateFailedBillDataFieldVaues() {
        return validateFailedBillDataFieldVaues;
    }

    /**
     * This replaces the whole map, so a reference taken earlier from the getter no longer reflects
     * later writes.
     */
    public void setValidateFailedBillDataFieldVaues(ConcurrentHashMap<String, Map<Object, Object>> validateFailedBillDataFieldVaues) {
        this.validateFailedBillDataFieldVaues = validateFailedBillDataFieldVaues;
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<Object, List<Object>>> getBasedataTable() {
        return basedataTable;
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<Object, Object>> getBasedataIdMap() {
        return basedataIdMap;
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<Object, Object>> getRefBillIdMap() {
        return refBillIdMap;
    }

    public ConcurrentHashMap<String, Map<Object, Boolean>> getMainOrgPerm() {
        return mainOrgPerm;
    }

    public void setMainOrgPerm(ConcurrentHashMap<String, Map<Object, Boolean>> mainOrgPerm) {
        this.mainOrgPerm = mainOrgPerm;
    }

    public Map<String, Long> getAdminDivisionMap() {
        return adminDivisionMap;
    }

    public void setAdminDivisionMap(ConcurrentHashMap<String, Long> adminDivisionMap) {
        this.adminDivisionMap = adminDivisionMap;
    }

    public void addBasedataSelectType(String key, DynamicObjectType type) {
        // The last type written for a key wins. Serialized entries under that key are decoded with
        // it.
        basedataSelectType.put(key, type);
    }

    /**
     * The live counter is returned, so a caller could change it as well as read it.
     */
    public AtomicInteger getByteDyCount() {
        return byteDyCount;
    }

    public AtomicInteger getByteDyLength() {
        return byteDyLength;
    }

    public int getOutJVMHeapUseSize() {
        return outJVMHeapUseSize;
    }

    public AtomicInteger getOutJVMHeapCount() {
        return outJVMHeapCount;
    }

    public NettyOutJVMHeapManager getOutJVMHeapManager() {
        return outJVMHeapManager;
    }

    public EHcacheDiskCacheManager getDiskCacheManager() {
        return diskCacheManager;
    }

    public AtomicInteger getDiskCacheCount() {
        return diskCacheCount;
    }

    /*============================= 存储序列化操作 =============================*/

    private List<DynamicObject> objectToDynamicObject(String key, List<Object> sources, String type, Object id) {
        // The caller picks the type from the first element. A "byte" or "pair" list can mix Pair
        // and byte[], so both of those branches test each element. A failed element is logged and
        // skipped, so the result can be shorter than the sources. The "pair" branch catches only
        // IOException, so other exceptions thrown there reach the caller.
        List<DynamicObject> result = new ArrayList<>(sources.size());
        if ("dy".equals(type)) {
            sources.forEach(obj -> {
                result.add((DynamicObject) obj);
            });
        } else if ("byte".equals(type)) {
            sources.forEach(obj -> {
                try {
                    // A Pair is read back from the off-heap buffer and a byte array is
                    // decompressed. Either string is then deserialized with the type registered
                    // for this key.
                    String str = obj instanceof Pair ? outJVMHeapManager.get((Pair) obj) : TextCompressUtil.decompress((byte[]) obj);
                    result.add((DynamicObject) DataEntitySerializer.deSerializerFromString(str, basedataSelectType.get(key)));
                } catch (Throwable e) {
                    LOGGER.error(e);
                }
            });
        } else if ("pair".equals(type)) {
            sources.forEach(pair -> {
                try {
                    String str = pair instanceof Pair ? outJVMHeapManager.get((Pair) pair) : TextCompressUtil.decompress((byte[]) pair);
                    result.add((DynamicObject) DataEntitySerializer.deSerializerFromString(str, basedataSelectType.get(key)));
                } catch (IOException e) {
                    LOGGER.error(e);
                }
            });
        } else if ("disk".equals(type)) {
            sources.forEach(item -> {
                // Each item is a disk cache key. This branch has no catch, so a failure here
                // reaches the caller.
                String str = diskCacheManager.get((String) item);
                result.add((DynamicObject) DataEntitySerializer.deSerializerFromString(str, basedataSelectType.get(key)));
            });
        }
        return result;
    }

    /**
     * Chooses the storage form from the key's current import value count. With a limit of 100, a
     * key holding 99 values stores the new list as live objects, while one holding 100 stores it
     * serialized. Replacing an existing value at the limit also serializes it. tempMap receives
     * primary key to stored form for the caller's id mirror.
     */
    private List<Object> dynamicObjectToObject(List<DynamicObject> sources, Map<Object, Object> tempMap, String key) {
        List<Object> result = new ArrayList<>(sources.size());
        // Creating the inner map here makes the size check valid even when the caller has not
        // created it yet.
        ConcurrentHashMap<Object, List<Object>> map = basedataTable.computeIfAbsent(key, val -> new ConcurrentHashMap<>(16));
        if (map.size() < MCConfigConstant.getF7CacheMaxCount()) {
            sources.forEach(obj -> {
                result.add(obj);
                tempMap.put(obj.getPkValue(), obj);
            });
            return result;
        }

        // 超过缓存上限时优先放入堆外缓存，堆外放不下再压缩为字节码
        createNettyOutJVMHeapManager();
        sources.forEach(obj -> {
            // The type must be registered before serializing, or later reads could not deserialize
            // this entry.
            addBasedataSelectType(key, obj.getDynamicObjectType());
            String str = DataEntitySerializer.serializerToString(obj);
            Pair<Integer, Integer> pos = outJVMHeapManager.put(str);
            // A null position means the off-heap buffer is full. The object is then compressed to
            // bytes instead, which is how one list comes to mix both forms.
            if (pos != null) {
                result.add(pos);
                tempMap.put(obj.getPkValue(), pos);
                outJVMHeapCount.getAndIncrement();
                outJVMHeapUseSize = outJVMHeapManager.getPutPos();
                return;
            }

            try {
                byte[] bytes = TextCompressUtil.compress(str);
                result.add(bytes);
                tempMap.put(obj.getPkValue(), bytes);
                byteDyCount.getAndIncrement();
                byteDyLength.getAndAdd(bytes.length);
            } catch (Throwable e) {
                LOGGER.error(e);
            }
        });

        return result;
    }

    private void createNettyOutJVMHeapManager() {
        // Double-checked creation: the unlocked check skips the lock once the manager exists. The
        // recheck under the lock makes sure only one manager is ever built.
        if (outJVMHeapManager != null) {
            return;
        }
        try {
            createLock.lock();
            if (outJVMHeapManager == null) {
                outJVMHeapManager = new NettyOutJVMHeapManager();
            }
        } finally {
            createLock.unlock();
        }
    }

    private void createEHcacheDiskCacheManager() throws IOException {
        // Uses the same pattern and lock as the off-heap manager, so the two managers are never
        // created at the same time.
        if (diskCacheManager != null) {
            return;
        }
        try {
            createLock.lock();
            if (diskCacheManager == null) {
                diskCacheManager = new EHcacheDiskCacheManager();
            }
        } finally {
            createLock.unlock();
        }
    }

}
