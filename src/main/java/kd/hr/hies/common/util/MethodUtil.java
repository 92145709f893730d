/*
 * Static helpers that read entity metadata to find which properties act as a base-data entity's
 * number, name, status and id, which texts head its number and name columns, and how its lists are
 * sorted. Alongside these are template entity lists, task cache keys, filter and plugin logging,
 * combo and map utilities, and JVM memory and CPU sampling. Several lookups that depend on form
 * layout or field configuration return empty maps or null here, so callers get only defaults from
 * them. No state is held between calls.
 */
package kd.hr.hies.common.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.hr.hies.common.constant.ImportCacheKeyType;

/**
 * 导入导出公共方法
 */
public class MethodUtil {

    private static final Log LOG = LogFactory.getLog(MethodUtil.class);

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    /**
     * 基础资料编码、名称列的表头文字：{"number": 编码列, "name": 名称列}
     */
    public static Map<String, String> getBdNumberNameText(MainEntityType baseEntityType) {
        // The localized defaults go in first, so a missing or blank display name still leaves a
        // column text; null or a non-base-data type keeps only the defaults.
        Map<String, String> text = new HashMap<>(4);
        text.put(NUMBER, ResManager.loadKDString("编码", "MethodUtil_0", "hrmp-hies-common", new Object[0]));
        text.put(NAME, ResManager.loadKDString("名称", "MethodUtil_1", "hrmp-hies-common", new Object[0]));
        if (baseEntityType instanceof BasedataEntityType) {
            BasedataEntityType bdType = (BasedataEntityType) baseEntityType;
            putDisplayName(text, NUMBER, baseEntityType, bdType.getNumberProperty());
            putDisplayName(text, NAME, baseEntityType, bdType.getNameProperty());
        }
        return text;
    }

    public static Map<String, String> getBdNumberNameText(IDataEntityProperty basedataProp) {
        String baseEntityId = ((IBasedataField) basedataProp).getBaseEntityId();
        // For an ItemClassProp or an empty base entity id, only the defaults are returned, with no
        // metadata lookup.
        if (basedataProp instanceof ItemClassProp || isBlank(baseEntityId)) {
            return getBdNumberNameText((MainEntityType) null);
        }
        return getBdNumberNameText(EntityMetadataCache.getDataEntityType(baseEntityId));
    }

    private static void putDisplayName(Map<String, String> text, String key, MainEntityType type, String propName) {
        // A blank property name, a property missing from the entity, or a blank localized display
        // name leaves the default in place.
        IDataEntityProperty prop = isBlank(propName) ? null : type.getProperties().get(propName);
        if (prop != null && prop.getDisplayName() != null && !isBlank(prop.getDisplayName().getLocaleValue())) {
            text.put(key, prop.getDisplayName().getLocaleValue());
        }
    }

    /**
     * 引用sheet附加列的配置名称（字段标识 -> 名称），未配置时为空
     */
    public static Map<String, String> getSortF7fields(String baseEntityId) {
        return new HashMap<>(0);
    }

    /**
     * 基础资料的主属性：number、name为编码、名称属性，status、enable为数据状态、使用状态属性（实体有该字段时）
     */
    public static Map<String, Object> getBdMainProp(String baseEntityId) {
        Map<String, Object> mainProp = new HashMap<>(8);
        MainEntityType type = EntityMetadataCache.getDataEntityType(baseEntityId);
        // number and name are filled only for base-data types; status and enable are added only
        // when a field with that exact name exists, and each maps to its own name.
        if (type instanceof BasedataEntityType) {
            mainProp.put(NUMBER, ((BasedataEntityType) type).getNumberProperty());
            mainProp.put(NAME, ((BasedataEntityType) type).getNameProperty());
        }
        Map<String, IDataEntityProperty> fields = type.getAllFields();
        if (fields.containsKey("status")) {
            mainProp.put("status", "status");
        }
        if (fields.containsKey("enable")) {
            mainProp.put("enable", "enable");
        }
        return mainProp;
    }

    /**
     * 人员查询类字段的逻辑键（number、name）到实体真实字段的映射，未知键取值为null
     */
    public static Map<String, Object> getHRPersonMainProp(String baseEntityId) {
        Map<String, Object> mainProp = new HashMap<>(4);
        MainEntityType type = EntityMetadataCache.getDataEntityType(baseEntityId);
        if (type instanceof BasedataEntityType) {
            mainProp.put(NUMBER, ((BasedataEntityType) type).getNumberProperty());
            mainProp.put(NAME, ((BasedataEntityType) type).getNameProperty());
        } else {
            mainProp.put(NUMBER, NUMBER);
            mainProp.put(NAME, NAME);
        }
        return mainProp;
    }

    /**
     * 基础资料字段上配置的过滤条件；字段元数据没有过滤条件配置，返回null
     */
    public static QFilter getF7BdCondQFilter(String entityName, IDataEntityProperty prop) {
        return null;
    }

    public static void printQfilters(QFilter[] filters, String logKey) {
        // A null array logs "null", and a null entry inside the array is printed as "null" so the
        // rest still shows.
        if (filters == null) {
            LOG.info("{}:null", logKey);
            return;
        }
        List<String> texts = new ArrayList<>(filters.length);
        for (QFilter filter : filters) {
            texts.add(filter == null ? "null" : filter.toString());
        }
        LOG.info("{}:{}", logKey, texts);
    }

    /**
     * 引用基础资料列表的排序，按编码升序
     */
    public static List<String> getSortF7OrderBys(String baseEntityId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(baseEntityId);
        // Gives one entry "<number property> asc"; without a number property the result is an
        // immutable empty list that callers cannot add to.
        if (type instanceof BasedataEntityType && !isBlank(((BasedataEntityType) type).getNumberProperty())) {
            List<String> orderBys = new ArrayList<>(1);
            orderBys.add(((BasedataEntityType) type).getNumberProperty() + " asc");
            return orderBys;
        }
        return Collections.emptyList();
    }

    public static void printPlugins(List<?> plugins) {
        // Any error while listing is only logged, so printing plugins cannot break the caller.
        try {
            List<String> names = new ArrayList<>();
            if (plugins != null) {
                plugins.forEach(plugin -> names.add(plugin == null ? "null" : plugin.getClass().getName()));
            }
            LOG.info("MethodUtil_printPlugins:{}", names);
        } catch (Throwable e) {
            LOG.error(e);
        }
    }

    /**
     * 当前线程的traceId与发起请求的上下文保持一致
     */
    public static void syncRequestTraceId(RequestContext rc) {
        if (rc == null) {
            return;
        }
        RequestContext current = RequestContext.get();
        // Only a different context object has its traceId overwritten; passing null or the current
        // context changes nothing.
        if (current != rc) {
            current.setTraceId(rc.getTraceId());
        }
    }

    /**
     * 任务缓存key：类型/任务id/缓存项，如 import/1001/status
     */
    public static String getTaskCachePath(String taskId, ImportCacheKeyType type, String item) {
        // The enum name is lowercased for the first segment; taskId and item are joined as given,
        // with no escaping of a slash inside them.
        return type.name().toLowerCase() + "/" + taskId + "/" + item;
    }

    /**
     * 模板各实体的基础资料字段主属性：实体 -> 字段 -> {"number": 编码属性, "name": 名称属性, "id": 主键属性或"id"}
     */
    public static Map<String, Map<String, Map<String, Object>>> initEntityF7MainPropName(DynamicObject tpl) {
        Map<String, Map<String, Map<String, Object>>> result = new LinkedHashMap<>(8);
        for (String entity : getTplAllEntitys(tpl)) {
            Map<String, Map<String, Object>> fieldMap = new LinkedHashMap<>(16);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
            // Only fields implementing IBasedataField get an entry, keyed by property name.
            entityType.getAllFields().forEach((key, prop) -> {
                if (prop instanceof IBasedataField) {
                    fieldMap.put(prop.getName(), getF7MainPropName(prop));
                }
            });
            result.put(entity, fieldMap);
        }
        return result;
    }

    private static Map<String, Object> getF7MainPropName(IDataEntityProperty prop) {
        Map<String, Object> mainProp = new HashMap<>(4);
        // These plain defaults are what an ItemClassProp or a field with no base entity id gets
        // back unchanged.
        mainProp.put(NUMBER, NUMBER);
        mainProp.put(NAME, NAME);
        mainProp.put("id", "id");
        String baseEntityId = ((IBasedataField) prop).getBaseEntityId();
        if (prop instanceof ItemClassProp || isBlank(baseEntityId)) {
            return mainProp;
        }
        MainEntityType baseType = EntityMetadataCache.getDataEntityType(baseEntityId);
        // Query-type fields take the person mapping; other base-data types override number and
        // name only where the entity defines a non-blank property.
        if (prop instanceof IQueryProp) {
            mainProp.putAll(getHRPersonMainProp(baseEntityId));
        } else if (baseType instanceof BasedataEntityType) {
            BasedataEntityType bdType = (BasedataEntityType) baseType;
            if (!isBlank(bdType.getNumberProperty())) {
                mainProp.put(NUMBER, bdType.getNumberProperty());
            }
            if (!isBlank(bdType.getNameProperty())) {
                mainProp.put(NAME, bdType.getNameProperty());
            }
        }
        // When the base entity's id is a primary-key property, the id entry holds that property
        // object instead of the string "id", so the map's values mix strings and property objects.
        IDataEntityProperty pk = baseType.getProperties().get("id");
        if (pk instanceof PKFieldProp) {
            mainProp.put("id", pk);
        }
        return mainProp;
    }

    /**
     * 模板的全部实体：主实体在前，关联实体按模板顺序在后
     */
    public static List<String> getTplAllEntitys(DynamicObject tpl) {
        List<String> entitys = new ArrayList<>(4);
        // Duplicates are kept, so a related entity equal to the main entity appears twice.
        entitys.add(tpl.getString("entity.id"));
        for (DynamicObject relation : tpl.getDynamicObjectCollection("entityrelation")) {
            entitys.add(relation.getString("rentity.id"));
        }
        return entitys;
    }

    /**
     * JVM内存配置（MB）
     */
    public static Object getMemoryConfig() {
        Runtime runtime = Runtime.getRuntime();
        Map<String, String> config = new LinkedHashMap<>(4);
        config.put("maxMemory", toMb(runtime.maxMemory()));
        config.put("totalMemory", toMb(runtime.totalMemory()));
        config.put("freeMemory", toMb(runtime.freeMemory()));
        config.put("availableProcessors", String.valueOf(runtime.availableProcessors()));
        return config;
    }

    /**
     * 采样当前内存占用和CPU使用率：{"memory": 已用/最大, "cpu": 进程CPU使用率}
     */
    public static Map<String, String> samplingCpuMem() {
        Map<String, String> sampling = new HashMap<>(4);
        Runtime runtime = Runtime.getRuntime();
        // Memory is reported as used (total minus free) over max, both in whole MB.
        sampling.put("memory", toMb(runtime.totalMemory() - runtime.freeMemory()) + "/" + toMb(runtime.maxMemory()));
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            double load = ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad();
            // A negative load means the value is not available and maps to null; otherwise 0.253
            // becomes "25.3%".
            sampling.put("cpu", load < 0 ? null : String.format("%.1f%%", load * 100));
        } else {
            // Without the extended bean, the system load average is reported as is, not as a
            // percentage.
            sampling.put("cpu", String.valueOf(os.getSystemLoadAverage()));
        }
        return sampling;
    }

    private static String toMb(long bytes) {
        // Integer division truncates, e.g. 1,572,864 bytes gives "1MB".
        return (bytes / 1024 / 1024) + "MB";
    }

    public static void shutdownNowThreadPool(ThreadPool pool) {
        if (pool != null) {
            // A null pool is ignored; otherwise running tasks are interrupted and queued ones
            // dropped.
            pool.shutdownNow();
        }
    }

    /**
     * 多级key的第一级，如 org.number -> org，name.zh_CN -> name
     */
    public static String getLevelOneKey(String key) {
        if (key == null) {
            return null;
        }
        int index = key.indexOf('.');
        // A leading dot gives "" and null passes through as null.
        return index < 0 ? key : key.substring(0, index);
    }

    /**
     * 基础资料字段因引用属性需额外查询的字段（字段标识 -> 查询字段）；实体元数据没有引用属性字段，为空
     */
    public static Map<String, Set<String>> getAllRefBdSelectedAtrr(String entityName) {
        return new HashMap<>(0);
    }

    /**
     * 特定基础资料的数据初始化过滤条件，没有时返回null
     */
    public static QFilter getDataInitQFilter(String baseEntityId) {
        return null;
    }

    /**
     * 下拉字段的显示名称 -> 值
     */
    public static Map<String, String> getComboValueKey(String entityName, String comboFieldKey) {
        Map<String, String> valueKey = new HashMap<>(8);
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(entityName).getAllFields().get(comboFieldKey);
        if (prop instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                // Keyed by localized display name, so two items with the same name keep the later
                // value; a missing or non-combo field gives an empty map.
                valueKey.put(item.getName().getLocaleValue(), item.getValue());
            }
        }
        return valueKey;
    }

    public static <K, V> Map<V, K> reversalMap(Map<K, V> map) {
        Map<V, K> reversal = new HashMap<>(map == null ? 0 : map.size());
        if (map != null) {
            // Duplicate values collapse to one key, and the last key in iteration order wins, e.g.
            // {a=1, b=1} keeps only one of a or b under 1.
            map.forEach((key, value) -> reversal.put(value, key));
        }
        return reversal;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
