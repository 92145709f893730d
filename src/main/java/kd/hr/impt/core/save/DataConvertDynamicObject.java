/*
 * Converts parsed import rows, whose JSON holds field values keyed by entity name, into
 * DynamicObject bills ready to be saved. toDynamicObject chooses the path from the template's
 * import type and the group type. New rows get global ids and a clone of a blank template. Update
 * rows reuse existing objects: in serial mode they are loaded by primary key, otherwise they come
 * from the base-data container's shared map. Rows in "updateandnew" imports are split by their own
 * op type and run through both paths. setValues walks each JSON field and converts it through
 * getPropValue, which first tries getCommonPropValue and then a serial-mode or concurrent-mode
 * fallback. Each field failure is written as a row error log through importStart, and a row with
 * any error is left out of the result.
 */
package kd.hr.impt.core.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.STConverter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.init.ImportStart;

/**
 * 数据转换类，用来将传入的基础数据转换为实体对象
 *
 */
public class DataConvertDynamicObject {
    private static Log log = LogFactory.getLog(DataConvertDynamicObject.class);
    public static final String NO_CACHE_ERROR = "can not find dynamicObject from cache";

    /**
     * Shared import driver; supplies the import context, the base-data container and the row error
     * logger.
     */
    protected ImportStart importStart;
    private InstoreDispatcher dispatcher;

    /**
     * Import type read once from the template at construction, so later changes to the template
     * are not seen by this instance.
     */
    protected String importtype;

    /**
     * The import context and its template must already be set up, because the "importtype" key is
     * read here.
     */
    public DataConvertDynamicObject(ImportStart importStart, InstoreDispatcher dispatcher) {
        this.importStart = importStart;
        this.dispatcher = dispatcher;

        this.importtype = importStart.getImportContext().getTpl().getString("importtype");
    }

    /**
     * A "new" value in either importtype or groupType takes the new-row branch. An "update" value
     * in either takes the update branch. For "updateandnew", the rows are grouped by op type and
     * this method calls itself with groupType "update" or "new", which lands in one of the first
     * two branches. Rows whose op type is neither value are not converted. Any other import type
     * returns an empty array.
     */
    @ExcludeFromJacocoGeneratedReport
    public DynamicObject[] toDynamicObject(List<ImportBillData> tempBilldatas, String groupType,
        DynamicObject blankDynamicObject) {
        List<DynamicObject> billObjs = new ArrayList<>(tempBilldatas.size());
        if (!"new".equals(importtype) && !"new".equals(groupType)) {
            if ("update".equals(importtype) || "update".equals(groupType)) {
                List<DynamicObject> updateDatas = this.createUpdateDynamicObject(tempBilldatas);
                billObjs.addAll(updateDatas);
            } else if ("updateandnew".equals(importtype)) {
                Map<String, List<ImportBillData>> groupBilldatas = tempBilldatas.stream()
                    .collect(Collectors.groupingBy(item -> item.getOpType(), Collectors.toList()));
                List<ImportBillData> updateBillDatas = groupBilldatas.get("update");
                if (CollectionUtils.isNotEmpty(updateBillDatas)) {
                    DynamicObject[] updateDynamicObjects =
                        toDynamicObject(updateBillDatas, "update", blankDynamicObject);
                    billObjs.addAll(Arrays.asList(updateDynamicObjects));
                }
                List<ImportBillData> billDatas = groupBilldatas.get("new");
                if (CollectionUtils.isNotEmpty(billDatas)) {
                    DynamicObject[] newDynamicObjects =
                        toDynamicObject(billDatas, "new", blankDynamicObject);
                    billObjs.addAll(Arrays.asList(newDynamicObjects));
                }
            }

        } else {
            // One id is generated per row for the whole batch, but ids[i] is used only when the
            // row has no key. With three rows where the second already has a key, ids[0] and
            // ids[2] are assigned and ids[1] goes unused.
            long[] ids = DB.genGlobalLongIds(tempBilldatas.size());
            for (int i = 0; i < tempBilldatas.size(); i++) {
                ImportBillData data = tempBilldatas.get(i);
                if (null == data.getPkId()) {
                    data.setPkId(ids[i]);
                }
                DynamicObject newDynamicObject = createNewDynamicObject(data, blankDynamicObject);
                // A null result means the row failed and its errors were already logged, so it is
                // simply skipped.
                if (newDynamicObject != null) {
                    billObjs.add(newDynamicObject);
                }
            }
        }
        return billObjs.toArray(new DynamicObject[billObjs.size()]);
    }

    @ExcludeFromJacocoGeneratedReport
    public List<DynamicObject> createUpdateDynamicObject(List<ImportBillData> tempBilldatas) {
        ImportContext importContext = importStart.getImportContext();
        List<DynamicObject> list = new ArrayList<>(tempBilldatas.size());
        Map<Object, DynamicObject> map = null;
        if (importContext.isSerialModel()) {
            map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
            List<Object> ids = tempBilldatas.stream().map(billData -> billData.getPkId()).collect(Collectors.toList());
            DynamicObject[] dynamicObjects =
                ImportServiceHelper.loadDynamicObjects(ids, tempBilldatas.get(0).getMainEntityId());
            for (DynamicObject oldBill : dynamicObjects) {
                map.put(oldBill.getPkValue(), oldBill);
            }
        } else {
            map = importContext.getBaseDataContainer().getExistsEntityDyMap();
        }
        for (ImportBillData data : tempBilldatas) {
            DynamicObject oldBill = map.get(data.getPkId());
            // The entry is removed from the map even in concurrent mode, where the map is the
            // shared context map. A second row with the same key in this run would therefore find
            // nothing.
            map.remove(data.getPkId());// 用完就释放掉
            // Fields are written onto the loaded object in place, so a row that fails is dropped
            // from the result but may already hold some of the new values.
            List<String> errors = setValues(oldBill, data);
            if (CollectionUtils.isEmpty(errors)) {
                list.add(oldBill);
            } else {
                for (String error : errors) {
                    ImportRowErrorLog errResult = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(),
                        data.getEndIndex(), error, importStart.getImportContext().getImportLog());
                    importStart.writeRowErrorLog(errResult);
                }
            }
        }
        return list;
    }

    /**
     * Clones the blank template, fills it from the row and then forces the id to the row's key. A
     * key value supplied in the data is therefore overwritten. Field errors are logged one by one.
     * A thrown exception is turned into a single message instead.
     */
    @ExcludeFromJacocoGeneratedReport
    public DynamicObject createNewDynamicObject(ImportBillData data, DynamicObject blankDynamicObject) {
        OperationResult result = new OperationResult();
        DynamicObject newBill = null;
        try {
            newBill = (DynamicObject)OrmUtils.clone(blankDynamicObject, false, true);
            List<String> errors = setValues(newBill, data);
            newBill.set("id", data.getPkId());
            if (CollectionUtils.isEmpty(errors)) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                for (String error : errors) {
                    ImportRowErrorLog errResult = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(),
                        data.getEndIndex(), error, importStart.getImportContext().getImportLog());
                    importStart.writeRowErrorLog(errResult);
                }
            }
        } catch (Throwable e) {
            log.error("DataConvertDynamicObject_createNewDynamicObject exception.", e);
            result.setSuccess(false);
            // Only the exception path sets a message, so field errors logged above are not logged
            // a second time by the block below.
            result.setMessage(ImportRowErrorLog.getExceptionInfoWithSys(e));
        }
        if (!result.isSuccess() && StringUtils.isNotBlank(result.getMessage())) {
            ImportRowErrorLog errResult = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(),
                data.getEndIndex(), result.getMessage(), importStart.getImportContext().getImportLog());
            importStart.writeRowErrorLog(errResult);
        }
        if (result.isSuccess()) {
            return newBill;
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    protected List<String> setValues(DynamicObject bill, ImportBillData importBillData) {
        List<String> errors = new LinkedList<>();
        DataEntityPropertyCollection properties = bill.getDynamicObjectType().getProperties();
        JSONObject entityData = importBillData.getData().getJSONObject(bill.getDataEntityType().getName());
        for (Iterator<Map.Entry<String, Object>> iterator = entityData.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Object> next = iterator.next();
            String fieldKey = next.getKey();
            Object prop = properties.get(fieldKey);
            if (ObjectUtils.isEmpty(prop)) {
                continue;
            }
            try {
                Object propValue = getPropValue(prop, fieldKey, next.getValue(), bill, importBillData.getOpType());
                if (!"ignore".equals(propValue)) {
                    bill.set(fieldKey, propValue);
                }
                // 处理标准类型
                if (prop instanceof ItemClassTypeProp && "update".equals(importBillData.getOpType())) {
                    Object old = bill.get(fieldKey);
                    // 标准类型与当前值一致时，清空未导入的对应标准
                    if (!propValue.equals(String.valueOf(old))) {
                        continue;
                    }
                    properties.stream()
                        .filter(property -> (property instanceof ItemClassProp) && !entityData.containsKey(property.getName())
                            && ((ItemClassProp)property).getTypePropName().equals(fieldKey))
                        .forEach(property -> bill.set(property.getName(), null));
                }
            } catch (Throwable e) {
                log.info("DataConvertDynamicObject_setValues_fieldKey={}", fieldKey);
                log.error("DataConvertDynamicObject_setValues exception.", e);
                errors.add(ImportRowErrorLog.getExceptionInfoWithSys(e));
            }
        }
        return errors;
    }

    /**
     * 根据不同类型字段，获取具体类型的值，只处理几种可能出现值不能直接的对应情况
     * 
     * @param prop 字段属性
     * @param key 字段key
     * @param val 当前值
     * @param bill 对象
     * @param opType 操作类型，新增或者更新操作
     */
    private Object getPropValue(Object prop, String key, Object val, DynamicObject bill, String opType) throws Exception {
        // Both models try getCommonPropValue first. Only a non-null result returns at once, so a
        // common conversion that yields null falls through to the model-specific handling.
        if (importStart.getImportContext().isSerialModel()) {
            return getPropValueUsedBySerialModel(prop, key, val, bill, opType);
        } else {
            return getPropValueUsedByConcurrentModel(prop, key, val, bill, opType);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private Object getPropValueUsedBySerialModel(Object prop, String key, Object val, DynamicObject bill, String opType)
        throws Exception {
        Object commonPropValue = getCommonPropValue(prop, key, val, bill, opType);
        if (commonPropValue != null) {
            return commonPropValue;
        }
        if (prop instanceof DateProp) {
            // 日期以时间戳传递
            return val == null ? null : new Timestamp(((Number) val).longValue());
        }
        if (prop instanceof DateTimeProp) {
            DateTimeProp dateTimeProp = (DateTimeProp)prop;
            return HIESUtil.tranImptDateTimeProp(val, dateTimeProp, bill);
        }
        if (prop instanceof TimeProp) {
            return val == null ? null : LocalTime.parse((String)val);
        }
        // Any base data field not resolved by the common conversion returns the sentinel, so
        // setValues leaves it unchanged.
        if (prop instanceof IBasedataField) {
            return "ignore";
        }
        return val;
    }

    private Object getPropValueUsedByConcurrentModel(Object prop, String key, Object val, DynamicObject bill, String opType)
        throws Exception {
        Object commonPropValue = getCommonPropValue(prop, key, val, bill, opType);
        if (commonPropValue != null) {
            return commonPropValue;
        }
        if (prop instanceof BigDecimal) {
            return new BigDecimal((String)val);
        }
        // Time values arrive as LocalTime and are stored as seconds since midnight. For example,
        // 08:30:15 gives 8*3600 + 30*60 + 15 = 30615.
        if (prop instanceof TimeProp) {
            LocalTime localTime = (LocalTime)val;
            return localTime.getHour() * 60 * 60 + localTime.getMinute() * 60 + localTime.getSecond();
        }
        if (prop instanceof DateTimeProp) {
            DateTimeProp dateTimeProp = (DateTimeProp)prop;
            return HIESUtil.tranImptDateTimeProp(val, dateTimeProp, bill);
        }
        if (prop instanceof IBasedataField) {
            return "ignore";
        }
        return val;
    }

    @ExcludeFromJacocoGeneratedReport
    private Object getCommonPropValue(Object prop, String key, Object val, DynamicObject bill, String opType)
        throws Exception {
        if (prop instanceof PKFieldProp) {
            if (val == null) {
                return null;
            }
            // A long key given as the text "123" becomes 123L, and a Long passes through
            // unchanged. Non-long keys are cast to String, so any other value type throws.
            return prop instanceof LongProp ? val instanceof Long ? val : Long.valueOf((String)val) : (String)val;
        } else if (prop instanceof AdminDivisionProp) {
            // Only a value with exactly two "##" parts is converted. For example, "x##y" gives
            // "y". Any other shape falls through to the final null.
            String[] split = StringUtils.split((String)val, "##");
            if (split.length == 2) {
                return split[1];
            }

        } else if (prop instanceof RefBillProp) {
            if (val == null) {
                return null;
            }
            JSONObject map = (JSONObject)val;
            Object id = map.get("id");
            if (ObjectUtils.isEmpty(id)) {
                return null;
            }
            // JSON parsing yields Integer for small numbers, so ids are widened to Long. For
            // example, 42 becomes 42L.
            if (id instanceof Integer) {
                id = ((Integer)id).longValue();
            }
            // The referenced bill is not loaded. An empty object of the entity named in
            // "$refbillentity" carries only the id.
            @SuppressWarnings("rawtypes")
            HRBaseServiceHelper helper = new HRBaseServiceHelper(map.getString("$refbillentity"));
            DynamicObject basedataentity = helper.generateEmptyDynamicObject();
            basedataentity.set("id", id);
            return basedataentity;
        } else if (prop instanceof BasedataProp) {
            if (val == null) {
                return null;
            }
            if (!(val instanceof JSONObject)) {
                // Values that are not JSON objects are passed through unchanged.
                return val;
            }
            JSONObject map = (JSONObject)val;
            Object id = map.get("id");
            if (ObjectUtils.isEmpty(id)) {
                return null;
            }
            if (id instanceof Integer) {
                id = ((Integer)id).longValue();
            }

            String name = ((BasedataProp)prop).getName();
            String relBDFieldNumber = map.getString("$relBDFieldNumber");
            // The lookup uses "$relBDFieldNumber" when present, otherwise the property's own name,
            // together with the owning entity and the base data entity from the JSON.
            if (StringUtils.isNotBlank(relBDFieldNumber)) {
                name = relBDFieldNumber;
            }
            DynamicObject basedataentity =
                importStart.getImportContext().getBaseDataContainer().getBasedataIdMap(map.getString("$basedataBelongEntity"),
                    map.getString("$basedataentity"), name, id);
            if (basedataentity == null) {
                log.info("basedata_not_find,map=" + map.toJSONString());
                // Thrown here and caught in setValues, where it becomes a row error for this
                // field.
                throw new KDBizException("basedata not find.");
            }
            return basedataentity;

        } else if (prop instanceof MulBasedataProp) {
            if (val == null) {
                return null;
            }
            MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection();
            DynamicObjectType dynamicCollectionItemPropertyType =
                ((MulBasedataProp)prop).getDynamicCollectionItemPropertyType();
            JSONArray items = (JSONArray)val;
            // Items without an entity or an id are skipped. One item that cannot be found aborts
            // the whole field with an exception. Each found record is wrapped in a row that holds
            // both the object and its key.
            for (ListIterator<Object> objectListIterator = items.listIterator(); objectListIterator.hasNext();) {
                JSONObject next = (JSONObject)objectListIterator.next();
                String baseEntityId = next.getString("$basedataentity");
                if (StringUtils.isEmpty(baseEntityId)) {
                    continue;
                }
                DynamicObject entryitem = new DynamicObject(dynamicCollectionItemPropertyType);
                Object id = next.get("id");
                if (ObjectUtils.isEmpty(id)) {// 基础资料错误
                    continue;
                }
                if (id instanceof Integer) {
                    id = ((Integer)id).longValue();
                }
                DynamicObject basedataentity = importStart.getImportContext().getBaseDataContainer()
                    .getBasedataIdMap(next.getString("$basedataBelongEntity"), baseEntityId, ((MulBasedataProp)prop).getName(), id);
                if (basedataentity == null) {
                    log.info("basedata_not_find,next=" + next.toJSONString());
                    throw new KDBizException("basedata not find.");
                }
                entryitem.set("fbasedataid", basedataentity);
                entryitem.set("fbasedataid_id", basedataentity.getPkValue());
                collection.add(entryitem);
            }
            return collection;
        } else if (prop instanceof ComboProp) {
            if (prop instanceof MulComboProp) {
                // Each comma-separated imported item is mapped on its own. For example, "A,B"
                // becomes the mapped value of A and the mapped value of B, joined by a comma. The
                // combo item map is keyed by the top-level entity name and this field's key.
                String[] split = ((String)val).split(",");
                List<String> list = new ArrayList<>(split.length);
                for (String item : split) {
                    Map<String, String> itemsMap = dispatcher.getComboItems().get(findTopParentId(bill), key);
                    list.add(itemsMap.get(item));
                }
                return String.join(",", list);
            }
            Map<String, String> itemsMap = dispatcher.getComboItems().get(findTopParentId(bill), key);
            return itemsMap.get(val);
        } else if (prop instanceof MuliLangTextProp) {
            JSONObject map = (JSONObject)val;
            // Writes into the bill's existing locale string in place. Each language in the JSON
            // sets its own item.
            ILocaleString localeString = bill.getLocaleString(key);
            for (Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, Object> next = iterator.next();
                localeString.setItem(next.getKey(), String.valueOf(next.getValue()));
            }

            // For new rows only, a missing traditional Chinese value is filled by converting the
            // simplified Chinese text.
            if ("new".equalsIgnoreCase(opType) && StringUtils.isBlank(localeString.getLocaleValue_zh_TW())
                && StringUtils.isNotBlank(localeString.getLocaleValue_zh_CN())) {
                String tw = STConverter.sc2tc((String)map.get("zh_CN"));
                localeString.setLocaleValue_zh_TW(tw);
            }
            // GLang is set to the value for the current locale after all languages have been
            // applied.
            localeString.setItem("GLang", localeString.getLocaleValue());
            return localeString;
        } else if (prop instanceof EntryProp) {
            DynamicObjectCollection collection = null;
            Map<Long, DynamicObject> oldEntryMap = Maps.newHashMapWithExpectedSize(16);
            // On update, existing rows are indexed by id so that JSON rows can be matched to them.
            // On new, a fresh collection is built and returned in place of the old one.
            if ("update".equalsIgnoreCase(opType)) {
                collection = bill.getDynamicObjectCollection(key);
                for (DynamicObject item : collection) {
                    oldEntryMap.put(item.getLong("id"), item);
                }
            } else {
                collection = new DynamicObjectCollection();
            }

            JSONArray entryEntity = (JSONArray)val;
            DynamicObjectType dynamicCollectionItemPropertyType =
                ((EntryProp)prop).getDynamicCollectionItemPropertyType();
            DataEntityPropertyCollection properties =
                ((EntryProp)prop).getDynamicCollectionItemPropertyType().getProperties();
            int seq = 1;
            for (ListIterator<Object> objectListIterator = entryEntity.listIterator(); objectListIterator.hasNext();) {
                JSONObject next = (JSONObject)objectListIterator.next();
                DynamicObject entryitem = null;
                if ("update".equalsIgnoreCase(opType)) {
                    // The "<key>_id" value picks an existing row. An unknown id in a tree entry
                    // creates a new row. An unknown id in a plain entry skips the JSON row. A
                    // missing id also creates a new row.
                    String entryid = (String)next.get(key + "_id");
                    if (StringUtils.isNotBlank(entryid)) {
                        entryitem = oldEntryMap.get(Long.parseLong(entryid));
                        if (entryitem == null && prop instanceof TreeEntryProp) {
                            entryitem = createNewEntryRow(dynamicCollectionItemPropertyType);
                        } else if (entryitem == null) { // 分录主键如果存在，但非本分录里，视为非法情况直接忽略
                            continue;
                        }
                    } else {
                        entryitem = createNewEntryRow(dynamicCollectionItemPropertyType);
                    }
                } else {
                    entryitem = createNewEntryRow(dynamicCollectionItemPropertyType);
                }
                // Only new rows, whose id is still 0, are added and parented. Matched rows are
                // already in the collection. Rows on update that no JSON row mentions stay in it
                // too.
                if (entryitem.getLong("id") == 0) {
                    collection.add(entryitem);
                    entryitem.setParent(bill);
                }
                for (Iterator<Map.Entry<String, Object>> fieldIterator = next.entrySet().iterator(); fieldIterator.hasNext();) {
                    Map.Entry<String, Object> entryField = fieldIterator.next();
                    String entryFieldKey = entryField.getKey();
                    IDataEntityProperty property = null;
                    // 补偿树形分录_id字段，普通分录不处理
                    if (prop instanceof TreeEntryProp && (entryFieldKey.endsWith("_id") || entryFieldKey.endsWith("_pid"))) {
                        property = properties.get(entryFieldKey.replace("_id", ".id").replace("_pid", ".pid"));
                        if (property == null) {
                            entryFieldKey = entryFieldKey.substring(entryFieldKey.lastIndexOf("_") + 1);
                        }
                    }
                    property = properties.get(entryFieldKey);
                    if (ObjectUtils.isEmpty(property)) {
                        continue;
                    }
                    // Calls itself with the entry row as the object, so nested entries and combos
                    // inside the row use the entry's own type.
                    Object propValue = getPropValue(property, entryFieldKey, entryField.getValue(), entryitem, opType);
                    if (!"ignore".equals(propValue)) {
                        entryitem.set(entryFieldKey, propValue);
                    }
                }
                // Seq counts 1, 2, 3 over the processed JSON rows in order. Skipped rows use no
                // number, and untouched existing rows keep their old seq.
                entryitem.set("seq", seq);
                seq++;
            }
            return collection;
        }
        return null;
    }

    @ExcludeFromJacocoGeneratedReport
    private DynamicObject createNewEntryRow(DynamicObjectType type) {
        DynamicObject entryitem = new DynamicObject(type);
        type.getProperties().forEach(pro -> {
            if (pro instanceof TimeProp) {
                entryitem.set(pro.getName(), -1);
            }
        });
        return entryitem;
    }

    @ExcludeFromJacocoGeneratedReport
    private String findTopParentId(DynamicObject dy) {
        IDataEntityType parent = dy.getDataEntityType().getParent();
        if (parent == null) {
            return dy.getDataEntityType().getName();
        }
        IDataEntityType grandParent = parent.getParent();
        if (grandParent == null) {
            return parent.getName();
        }
        IDataEntityType greatGrandParent = grandParent.getParent();
        if (greatGrandParent == null) {
            return grandParent.getName();
        }
        return "";
    }
}
