/*
 * Helpers for the import pipeline that resolve permitted organisations, build default filters for
 * basedata lookups, and decide whether each parsed bill creates, updates or deletes data by
 * matching unique values against stored records. The compose method runs the main-entity pass
 * first. It then marks each row of the other entities with $opType and id, and adds every matched
 * record to one map keyed by pk value. checkEntryIdExistsOfNew fills entryToEntryId and
 * entryIdToLine across bills, and tipEntryIdExists later reads those maps to report entry ids
 * already stored, so the two must run in that order.
 */
package kd.hr.impt.business;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.validate.dto.DataValidateParams;
import kd.hr.impt.core.validate.dto.DistinctionWrapping;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入业务服务：基础资料默认过滤、权限组织、单据新增或更新的识别、分录内码检查
 */
public class ImportServiceHelper {

    /**
     * Passed to getAllPermOrgs as the permission item id.
     */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /**
     * Returns the organisations where the current user holds that permission item for the entity
     * in the given app, using the entity's permission org view scheme.
     */
    public static HasPermOrgResult getEntityHasPermOrg(String entityName, String appPkId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                PermCommonUtil.getPermOrgViewScheme(entityName), appPkId, entityName, VIEW_PERM_ITEM);
    }

    /**
     * 查询基础资料的默认条件：审核状态、可用状态（不允许禁用数据时）、当前版本、定制条件
     */
    public static List<QFilter> getDefaultQFilter(String entityNumber, IDataEntityProperty prop, String baseEntityId, boolean allowDisableData) {
        List<QFilter> filters = new ArrayList<>(4);
        // getBdMainProp supplies the names of the entity's status and enable properties under the
        // keys status and enable. An empty name skips its filter.
        Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(baseEntityId);
        String enableProp = (String) bdMainProp.get("enable");
        String statusProp = (String) bdMainProp.get("status");
        if (StringUtils.isNotEmpty(statusProp)) {
            // Only records whose status property equals C are matched.
            filters.add(new QFilter(statusProp, "=", "C"));
        }
        // When disabled data is allowed, no enable filter is added, so disabled records can still
        // be matched.
        if (!allowDisableData && StringUtils.isNotEmpty(enableProp)) {
            filters.add(new QFilter(enableProp, "=", "1"));
        }
        // Entities that keep versions are limited to the current version row, so one business
        // record matches once and not once per version.
        if (hasHis(baseEntityId)) {
            filters.add(new QFilter("iscurrentversion", "=", "1"));
        }
        // The extra filter is added only when MethodUtil returns one.
        QFilter dataInitQFilter = MethodUtil.getDataInitQFilter(baseEntityId);
        if (dataInitQFilter != null) {
            filters.add(dataInitQFilter);
        }
        return filters;
    }

    public static QFilter[] getRefBillDefaultQFilter(DistinctionWrapping key, Set<String> billNos) {
        // Referenced bills are matched only by bill number within the given set.
        return new QFilter[]{new QFilter("billno", "in", billNos)};
    }

    /**
     * 多实体模板：主实体按单据识别，关联实体逐行识别，行上写入$opType与匹配到的id
     */
    public static Map<Object, DynamicObject> analysisComposeDataNewOrUpdate(List<ImportBillData> billDataList,
            Map<String, Map<String, DynamicObject>> tplFieldConfig, Set<ImportBillData> noAdaptBilldatas,
            Set<ImportBillData> dbRepeatBilldatas, DataValidateParams params, Set<Integer> formatFailedRowIndex) {
        // The main entity is matched first. Its result map is then extended with the matched rows
        // of the related entities.
        Map<Object, DynamicObject> existsDys = analysisSimpleDataNewOrUpdate(billDataList, tplFieldConfig, noAdaptBilldatas,
                dbRepeatBilldatas, params, formatFailedRowIndex);
        for (ImportBillData billData : billDataList) {
            // Bills whose start row failed format checks are skipped here, as in the main-entity
            // pass.
            if (formatFailedRowIndex != null && formatFailedRowIndex.contains(billData.getStartIndex())) {
                continue;
            }
            billData.getData().forEach((entity, value) -> {
                if (entity.equals(billData.getMainEntityId())) {
                    return;
                }
                // A single JSONObject value is wrapped in a one-element list, so single-row and
                // multi-row entities go through the same loop.
                List<Object> rows = value instanceof JSONArray ? (JSONArray) value : Arrays.asList(value);
                for (Object row : rows) {
                    JSONObject rowJson = (JSONObject) row;
                    DynamicObject[] dys = loadByUniqueValue(entity, rowJson, params);
                    if (dys.length == 1) {
                        rowJson.put("$opType", params.isDeleteTemplate() ? "delete" : "update");
                        rowJson.put("id", dys[0].getPkValue());
                        existsDys.put(dys[0].getPkValue(), dys[0]);
                    } else if (dys.length > 1) {
                        // Several matches flag the whole bill as repeated, and the row gets no
                        // $opType.
                        dbRepeatBilldatas.add(billData);
                    } else if (params.isDeleteTemplate()) {
                        noAdaptBilldatas.add(billData);
                    } else {
                        // Unlike the main-entity pass, an unmatched row becomes new here whatever
                        // the bill's opType was.
                        rowJson.put("$opType", "new");
                    }
                }
            });
        }
        return existsDys;
    }

    /**
     * 按主实体的唯一值匹配系统中的数据：唯一匹配时设置主键，更新并新增模板未匹配时改为新增，
     * 其余未匹配与多条匹配的单据分别放入noAdaptBilldatas与dbRepeatBilldatas
     */
    public static Map<Object, DynamicObject> analysisSimpleDataNewOrUpdate(List<ImportBillData> billDataList,
            Map<String, Map<String, DynamicObject>> tplFieldConfig, Set<ImportBillData> noAdaptBilldatas,
            Set<ImportBillData> dbRepeatBilldatas, DataValidateParams params, Set<Integer> formatFailedRowIndex) {
        // Keyed by pk value, so a record matched by several bills is stored once, with the last
        // put kept.
        Map<Object, DynamicObject> existsDys = new HashMap<>();
        for (ImportBillData billData : billDataList) {
            if (formatFailedRowIndex != null && formatFailedRowIndex.contains(billData.getStartIndex())) {
                continue;
            }
            String entity = billData.getMainEntityId();
            DynamicObject[] dys = loadByUniqueValue(entity, billData.getData().getJSONObject(entity), params);
            if (dys.length == 1) {
                billData.setPkId(dys[0].getPkValue());
                billData.setOpType(params.isDeleteTemplate() ? "delete" : "update");
                existsDys.put(dys[0].getPkValue(), dys[0]);
            } else if (dys.length > 1) {
                dbRepeatBilldatas.add(billData);
            } else if ("updateandnew".equals(billData.getOpType())) {
                billData.setOpType("new");
            } else {
                noAdaptBilldatas.add(billData);
            }
        }
        return existsDys;
    }

    /**
     * 按实体唯一值（模板配置加插件扩展的唯一字段）查询系统中的数据；无唯一值时按id
     */
    private static DynamicObject[] loadByUniqueValue(String entity, JSONObject row, DataValidateParams params) {
        List<String> fields = new ArrayList<>();
        String uniqueVal = params.getImportStart().getImportContext().getEntityIdToUniqueValMap().get(entity);
        if (StringUtils.isNotBlank(uniqueVal)) {
            // The unique value is a comma-separated list of field names; "number,name" gives two
            // conditions joined with AND.
            fields.addAll(Arrays.asList(StringUtils.split(uniqueVal, ",")));
        }
        Map<String, String> entityExtUniqueValMap = params.getEntityExtUniqueValMap();
        if (entityExtUniqueValMap != null && StringUtils.isNotBlank(entityExtUniqueValMap.get(entity))) {
            // The plugin's extra unique field is appended as one name and is not split on commas.
            fields.add(entityExtUniqueValMap.get(entity));
        }
        if (fields.isEmpty()) {
            // With no unique field configured, rows are matched by their id value.
            fields.add("id");
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
        QFilter filter = null;
        for (String field : fields) {
            Object value = row == null ? null : row.get(field);
            // If any unique field is missing or blank, an empty array is returned, so the row
            // counts as unmatched and no query runs.
            if (value == null || StringUtils.isBlank(String.valueOf(value))) {
                return new DynamicObject[0];
            }
            QFilter condition;
            // For a multilingual text field, the stored text is compared with the first value
            // found in the JSON object.
            if (value instanceof JSONObject && entityType.getAllFields().get(field) instanceof MuliLangTextProp) {
                condition = new QFilter(field, "=", ((JSONObject) value).values().iterator().next());
            } else if (value instanceof JSONObject) {
                JSONObject valueJson = (JSONObject) value;
                // For a reference value, id is used when present, otherwise the first key not
                // starting with $. For example, {"number":"A01"} gives the condition field.number
                // = A01.
                String key = valueJson.containsKey("id") ? "id" : valueJson.keySet().stream()
                        .filter(k -> !k.startsWith("$")).findFirst().orElse("id");
                condition = new QFilter(field + '.' + key, "=", valueJson.get(key));
            } else {
                // An id value is converted to Long, so a non-numeric id throws
                // NumberFormatException.
                condition = new QFilter(field, "=", "id".equals(field) ? Long.valueOf(String.valueOf(value)) : value);
            }
            filter = filter == null ? condition : filter.and(condition);
        }
        DynamicObject[] dys = new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[]{filter});
        // A null load result becomes an empty array, which callers treat as no match.
        return dys == null ? new DynamicObject[0] : dys;
    }

    /**
     * 编码规则：平台未提供编码规则服务，编号按导入值保留
     */
    public static void setRuleNumber(List<ImportBillData> billDataList, Map<String, String> entityToNumberKey) {
    }

    /**
     * 新增单据不应带分录内码：收集导入的分录内码，与之前出现过的内码重复时报错误码32
     */
    public static void checkEntryIdExistsOfNew(MainEntityType mainEntityType, String entityId, List<String> entryList,
            ImportBillData billData, Map<String, Set<Long>> entryToEntryId, Map<Long, Integer> entryIdToLine, ImportLog importLog) {
        // A bill without a row for the main entity adds nothing to the maps.
        JSONObject row = billData.getData().getJSONObject(entityId);
        if (row == null) {
            return;
        }
        for (String entry : entryList) {
            JSONArray entryRows = row.getJSONArray(entry);
            if (entryRows == null) {
                continue;
            }
            for (Object entryRow : entryRows) {
                // The entry id is read from the column named after the entry plus _id. A missing
                // or non-numeric value is skipped.
                String entryId = ((JSONObject) entryRow).getString(entry + "_id");
                if (!StringUtils.isNumeric(entryId)) {
                    continue;
                }
                Long id = Long.valueOf(entryId);
                // fastjson gives 0 when $excelIndex is absent.
                int line = ((JSONObject) entryRow).getIntValue("$excelIndex");
                if (entryIdToLine.containsKey(id)) {
                    DataValidateServiceHelper.writeRowErrorLog(32, importLog, billData.getSheetName(), billData.getStartIndex(),
                            billData.getEndIndex(), line, entryId, entryIdToLine.get(id));
                } else {
                    entryToEntryId.computeIfAbsent(entry, key -> new HashSet<>()).add(id);
                    entryIdToLine.put(id, line);
                }
            }
        }
    }

    /**
     * 收集到的分录内码在系统中已存在时，在其所在行报错误码31
     */
    public static void tipEntryIdExists(ImportStart importStart, List<ImportBillData> sheetDataList, MainEntityType mainEntityType,
            Map<String, Set<Long>> entryToEntryId, Map<Long, Integer> entryIdToLine) {
        ImportLog importLog = importStart.getImportContext().getImportLog();
        entryToEntryId.forEach((entry, ids) -> {
            if (ids.isEmpty()) {
                return;
            }
            // One query per entry, against the main entity, selecting only the entry id column.
            DynamicObject[] dys = new HRBaseServiceHelper(mainEntityType.getName()).queryOriginalArray(entry + ".id",
                    new QFilter[]{new QFilter(entry + ".id", "in", new ArrayList<>(ids))});
            // Only ids that were collected from the file are kept from the query result.
            Set<Long> existIds = Arrays.stream(dys).map(dy -> dy.getLong(0)).filter(ids::contains).collect(Collectors.toSet());
            for (Long id : existIds) {
                int line = entryIdToLine.get(id);
                // The error goes to the first bill whose inclusive start–end row range contains
                // the line. If no bill covers it, nothing is logged.
                sheetDataList.stream().filter(billData -> billData.getStartIndex() <= line && line <= billData.getEndIndex())
                        .findFirst().ifPresent(billData -> DataValidateServiceHelper.writeRowErrorLog(31, importLog,
                                billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), line, id));
            }
        });
    }

    /**
     * 基础资料是否有历史版本（有当前版本标识字段）
     */
    public static boolean hasHis(String baseEntityId) {
        // getDefaultQFilter relies on this check to decide whether to add the current-version
        // filter.
        return MetadataServiceHelper.getDataEntityType(baseEntityId).getAllFields().containsKey("iscurrentversion");
    }

    /**
     * 全部组织
     */
    public static List<Long> getEntityHasPermOrgId(String entityNumber) {
        // An empty filter array reads the id of every bos_org record.
        DynamicObject[] orgs = new HRBaseServiceHelper("bos_org").queryOriginalArray("id", new QFilter[0]);
        return Arrays.stream(orgs).map(org -> org.getLong("id")).collect(Collectors.toList());
    }

    public static QFilter getMainOrgQfilter(List<Long> orgIds) {
        return new QFilter("id", "in", orgIds);
    }

    public static QFilter getDataRuleForBdProp(String entityNumber, String appId, String permItemId, IDataEntityProperty field) {
        // Delegates with the arguments reordered: the field name goes before the permission item
        // id.
        return DataValidateServiceHelper.getDataRuleForBdProp(entityNumber, appId, field.getName(), permItemId);
    }

    public static DynamicObject[] loadDynamicObjects(List<Object> ids, String entityId) {
        // A null load result becomes an empty array, so callers can read its length without a null
        // check.
        DynamicObject[] dys = new HRBaseServiceHelper(entityId).loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
        return dys == null ? new DynamicObject[0] : dys;
    }
}
