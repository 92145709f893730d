/*
 * Checks imported bill rows against the current user's data rules and base-data view permissions,
 * and writes row errors into the import log. validate walks each bill's per-entity data and sends
 * every JSON row, or each element of an N-level JSONArray, to handleDataJson; it then runs
 * hasF7BdPermit on the bill's base-data values. handleDataJson picks the rule expression by
 * operation type and hands off to validateOfDelType for delete templates, which evaluates the rule
 * on the stored record, or to validateOfCommonType, which evaluates it on imported values. Results
 * come back through a shared AtomicBoolean and variable map. The F7 check compares each referenced
 * base-data id with a permitted id set and reports the offending cell.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.EntryProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 数据规则校验器
 */
public final class DataRulePermValidator extends InnerValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(DataRulePermValidator.class);

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        if (!isEnable()) {
            return;
        }
        // Stored records keyed by primary key; a bill without pkId gets null, which makes the
        // delete-template check leave its rows valid.
        Map<Object, DynamicObject> existsEntityDyMap =
                getDataValidateParams().getBaseDataContainer().getExistsEntityDyMap();

        for (ImportBillData billData : billDataList) {
            // Keys are entity ids; a JSONArray value holds several rows for that entity, each
            // checked separately against the same stored record.
            billData.getData().forEach((key, value) -> {
                // n级数据处理
                if (value instanceof JSONArray) {
                    for (Object json : (JSONArray) value) {
                        handleDataJson(key, (JSONObject) json, importLog, billData,
                                billData.getPkId() == null ? null : existsEntityDyMap.get(billData.getPkId()));
                    }
                } else {
                    handleDataJson(key, (JSONObject) value, importLog, billData,
                            billData.getPkId() == null ? null : existsEntityDyMap.get(billData.getPkId()));
                }
            });
            // Base-data permission is checked once per bill, after all its rows, whatever the
            // data-rule outcome was.
            hasF7BdPermit(billData, importLog);
        }
    }

    private void handleDataJson(String entityId, JSONObject dataJson, ImportLog importLog, ImportBillData billData, DynamicObject existsEntityDy) {
        // 根据数据规则配置校验数据，不符合数据规则的字段需要进行字段校验
        String opType = dataJson.containsKey("$opType") ? dataJson.getString("$opType") : billData.getOpType();
        String permissionStatus = DataValidateServiceHelper.getPermissionStatus(opType);
        BOSExpression bosExpression = getDataValidateParams().getEntity2DataRuleScript(entityId, permissionStatus);
        // A missing expression or the always-true script means no restriction, so the row passes
        // without evaluation.
        if (bosExpression == null || "1=1".equals(bosExpression.getExpression())) {
            return;
        }
        String dataRuleScript = bosExpression.getExpression();

        // Starts true and is only ever set to false by the helpers and their lambdas, so any path
        // that skips evaluation leaves the row valid.
        AtomicBoolean validateResult = new AtomicBoolean(true);
        // No variables are collected here; the row simply fails and reaches the error write below.
        if ("1!=1".equals(dataRuleScript)) {
            // 数据规则分配为 当前用户不可见
            validateResult.set(false);
        } else {
            // 非“忽略”才需要校验数据规则.
            Set<String> vars = bosExpression.getVars();
            // Filled by the helpers with values for the rule variables, then passed to the formula
            // engine.
            Map<String, Object> varValues = new HashMap<>(vars.size());
            LOGGER.info("DataRulePermValidator_handleDataJson(),entityId:{},isError:{},bosExpression：{}", entityId, bosExpression.isError(), bosExpression.toString());
            if (bosExpression.isError()) {
                // 规则表达式异常不做校验
                return;
            } else {
                if (StringUtils.isBlank(bosExpression.toString())) {
                    return;
                }

                // Delete templates evaluate the rule against the stored record instead of the
                // imported row; a failure is logged here with its own code and returns, so the
                // shared error below is not written as well.
                if (getDataValidateParams().isDeleteTemplate()) {
                    validateOfDelType(existsEntityDy, bosExpression, validateResult, vars, varValues);

                    if (!validateResult.get()) {
                        // 业务数据不满足数据规则,返回错误
                        DataValidateServiceHelper.writeRowErrorLog(
                                10,
                                importLog,
                                billData.getSheetName(),
                                billData.getStartIndex(),
                                billData.getEndIndex(),
                                billData.getStartIndex());
                        return;
                    }
                } else {
                    validateOfCommonType(dataJson, billData, bosExpression, validateResult, vars, varValues);
                }
            }
        }
        if (!validateResult.get()) {
            // 数据规则分配为 当前用户不可见,返回错误
            DataValidateServiceHelper.writeRowErrorLog(
                    11,
                    importLog,
                    billData.getSheetName(),
                    billData.getStartIndex(),
                    billData.getEndIndex(),
                    billData.getStartIndex());
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void validateOfCommonType(
            JSONObject dataJson,
            ImportBillData billData,
            BOSExpression bosExpression,
            AtomicBoolean validateResult,
            Set<String> vars,
            Map<String, Object> varValues) {
        // Main-level values that match rule variables go into varValues first; entry values are
        // layered on later, row by row.
        dataJson.entrySet().forEach(entry -> DataValidateServiceHelper.containsKey(vars, varValues, entry));
        // 规则定义的字段在子单据上
        // EntryProp 类型的属性值为 JSONArray
        List<Object> ruleEntries = dataJson.values().stream()
                .filter(value -> (value instanceof JSONArray) && !((JSONArray) value).isEmpty() && vars.stream().anyMatch(key -> ((JSONArray) value).getJSONObject(0).containsKey(key)))
                .collect(Collectors.toList());
        // More than one rule entry is only logged; validateResult stays true, so the row passes.
        if (ruleEntries.size() > 1) {
            LOGGER.warn("DataRulePermValidator_validateOfCommonType() sheetName:{},index:{} warn:{},",
                    billData.getSheetName(),
                    billData.getStartIndex(),
                    ResManager.loadKDString("数据规则配置错误，控制字段不允许来自于多个单据体。",
                            "DataRulePermValidator_1",
                            "hrmp-hies-import"));
        } else if (ruleEntries.size() == 1) {
            JSONArray entryJson = (JSONArray) ruleEntries.get(0);
            // Each entry row's values are merged into the same varValues map over the main values,
            // overwriting the previous row's; the first row whose formula is false fails the whole
            // row and ends the loop.
            for (int index = 0; index < entryJson.size(); index++) {
                entryJson.getJSONObject(index).entrySet().forEach(entry -> DataValidateServiceHelper.containsKey(vars, varValues, entry));
                LOGGER.info("DataRulePermValidator.validateOfCommonType(),vars:{},varValues:{}", vars, varValues);
                if (!(boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                    validateResult.set(false);
                    break;
                }
            }
        } else {
            // 规则定义的字段在主单据上
            LOGGER.info("DataRulePermValidator.validateOfCommonType(),vars:{},varValues:{}", vars, varValues);
            // With no rule entry the formula runs once on main-level values; a null parsed
            // expression skips evaluation and the row passes.
            if (bosExpression.getExpr() != null && !(boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                validateResult.set(false);
            }
        }
    }

    /**
     * 校验当前导入人员对F7/基础资料字段的数据是否有权限
     */
    @ExcludeFromJacocoGeneratedReport
    private void hasF7BdPermit(ImportBillData billData, ImportLog importLog) {
        // Values are either a single base-data JSONObject or a JSONArray of them; values of any
        // other type are ignored.
        JSONObject allBaseDataJson = billData.getAllBaseDataJson();
        for (Object basedata : allBaseDataJson.values()) {
            if (basedata instanceof JSONObject) {
                String errorF7BdKey = getErrorF7BdKey((JSONObject) basedata, billData);
                // 找到当前导入基础资料key
                if (StringUtils.isNotEmpty(errorF7BdKey)) {
                    // Default-filled values are reported with the default-value field name and the
                    // value's name rather than a cell position, and the cell lookup is skipped.
                    if (((JSONObject) basedata).containsKey("$isDefaultValue")) {
                        DataValidateServiceHelper.writeRowErrorLog(
                                27,
                                importLog,
                                billData.getSheetName(),
                                billData.getStartIndex(),
                                billData.getEndIndex(),
                                billData.getStartIndex(),
                                ((JSONObject) basedata).getString("$fieldNameOfDefaultValue"),
                                ((JSONObject) basedata).getString("name"));
                        continue;
                    }
                    // The cell is resolved from the full, possibly multi-level key that
                    // getErrorF7BdKey returned, against the main entity.
                    String cellIndex = getCellIndex(errorF7BdKey, billData.getMainEntityId());
                    writeF7BdPermitLog(billData, importLog, (JSONObject) basedata, cellIndex);
                }
            } else if (basedata instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) basedata;
                jsonArray.forEach(item -> {
                    String errorF7BdKey = getErrorF7BdKey((JSONObject) item, billData);
                    if (StringUtils.isNotEmpty(errorF7BdKey)) {
                        String cellIndex = getCellIndex(errorF7BdKey, billData.getMainEntityId());
                        writeF7BdPermitLog(billData, importLog, (JSONObject) item, cellIndex);
                    }
                });
            }
        }
    }

    /**
     * 根据基础资料key，写入无视图权限错误信息
     */
    private void writeF7BdPermitLog(ImportBillData billData, ImportLog importLog, JSONObject basedata, String cellIndex) {
        // Only the first level of the key is used; both context maps are indexed by owning entity
        // and then field, and the lookups expect both to be configured.
        String fieldKey = MethodUtil.getLevelOneKey(basedata.getString("$basedataFieldKey"));
        String entityNum = basedata.getString("$basedataBelongEntity");
        Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
        DynamicObject fieldDy = tplFieldConfig.get(entityNum).get(fieldKey);
        String baseDataFormat = fieldDy.getString("imptattr");


        Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
        Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityNum).get(fieldKey);
        // getPutWhereKey receives the field's imptattr format, its main-property names and the
        // extension unique fields, and builds the value shown in the error.
        DataValidateServiceHelper.writeRowErrorLog(
                24,
                importLog,
                billData.getSheetName(),
                billData.getStartIndex(),
                billData.getEndIndex(),
                billData.getStartIndex(),
                cellIndex,
                getCellName(cellIndex, billData.getMainEntityId()),
                getPutWhereKey(basedata,
                        baseDataFormat,
                        bdFieldMainPropName,
                        billData.getData().getJSONObject(entityNum),
                        getExtF7UniqueVal(entityNum, fieldKey),
                        getExtF7UniqueValFieldMap(entityNum, fieldKey)));
    }

    /**
     * 返回字段，null表示无错
     */
    private String getErrorF7BdKey(JSONObject basedata, ImportBillData billData) {
        // Permitted ids are looked up by main entity, base-data entity and first-level field key;
        // a null set means no restriction. Example: permitted {1, 2} with id 3 returns the full
        // key, with id 2 returns null.
        String fieldKey = MethodUtil.getLevelOneKey(basedata.getString("$basedataFieldKey"));
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();
        Set<Long> dataRulePermBasedata = baseDataContainer.getDataRulePermBasedata(billData.getMainEntityId(), basedata.getString("$basedataentity"), fieldKey);
        if (dataRulePermBasedata != null && !dataRulePermBasedata.contains(basedata.getLong("id"))) {
            // 从视图权限筛选的基础资料的结果集不包含当前基础资料
            // $basedataFieldKey 可能存在多级
            return basedata.getString("$basedataFieldKey");
        }
        return null;
    }

    /**
     * 删除模板时，按已存在的数据校验数据规则
     */
    @ExcludeFromJacocoGeneratedReport
    private void validateOfDelType(DynamicObject existsEntityDy, BOSExpression bosExpression, AtomicBoolean validateResult, Set<String> vars, Map<String, Object> varValues) {
        // With no stored record there is nothing to evaluate, and the result stays true.
        if (existsEntityDy == null) {
            return;
        }

        // After the next step varsTemp holds only the variables the main record lacks, which are
        // then looked for in entries.
        List<String> varsTemp = Lists.newArrayListWithExpectedSize(vars.size());
        varsTemp.addAll(vars);
        // 1.数据库字段值
        vars.stream().filter(key -> existsEntityDy.containsProperty(key.split("\\.")[0])).forEach(key -> {
            varValues.put(key, existsEntityDy.get(key));
            varsTemp.remove(key);
        });

        // Fewer values than variables means some variables were not found on the main record.
        if (varValues.size() < vars.size()) {
            // vars 中存在子单据的字段值,否则vars中存在错误的数据值
            List<ICollectionProperty> collectionProperties = existsEntityDy.getDataEntityType().getProperties().getCollectionProperties(true);
            collectionProperties.stream()
                    .filter(prop -> prop instanceof EntryProp)
                    .forEach(prop -> {
                        DynamicObjectCollection dynamicObjectCollection = existsEntityDy.getDynamicObjectCollection(prop.getName());
                        // An entry is used only if it is non-empty and its first row has the base
                        // property of the first leftover variable; other entries are skipped.
                        if (dynamicObjectCollection == null || dynamicObjectCollection.size() <= 0 || !dynamicObjectCollection.get(0).containsProperty(varsTemp.get(0).split("\\.")[0])) {
                            return;
                        }
                        // Each entry row's values are laid over the main values; the first failing
                        // row sets false and leaves this entry, though later entries are still
                        // scanned.
                        for (DynamicObject dy : dynamicObjectCollection) {
                            varsTemp.forEach(key -> varValues.put(key, dy.get(key)));
                            if (!(boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                                validateResult.set(false);
                                return;
                            }
                        }
                    });
        } else {
            // Every variable came from the main record, so the formula runs once.
            if (!(boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                validateResult.set(false);
            }
        }
    }

    /**
     * 根据实体和字段标识，获取该字段需要扩展的查询字段,
     * 前提：该字段必须是F7关联字段，例如人员
     */
    private String[] getExtF7UniqueVal(String mainEntityNum, String fieldNum) {
        // Splits the comma-separated extension field list configured for this entity and field;
        // null when the entity or field has no configuration.
        Map<String, Map<String, String>> f7UniqueValMap = getDataValidateParams().getF7ExtUniqueValMap();
        if (ObjectUtils.isNotEmpty(f7UniqueValMap)) {
            Map<String, String> entityMap = f7UniqueValMap.get(mainEntityNum);
            if (ObjectUtils.isNotEmpty(entityMap)) {
                return StringUtils.split(entityMap.get(fieldNum), ",");
            }
        }
        return null;
    }

    /**
     * 根据实体和字段标识，获取该字段需要扩展的查询字段,
     * 前提：该字段必须是F7关联字段，例如人员
     *
     * @param mainEntityNum 模板的主实体
     * @param fieldNum      F7的字段编码，不含子字段
     */
    private Map<String, String> getExtF7UniqueValFieldMap(String mainEntityNum, String fieldNum) {
        // The empty fallback makes a missing configuration yield null for the field instead of
        // throwing; computeIfAbsent also stores an empty map for the entity in the source map.
        Map<String, Map<String, String>> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, Map<String, String>>> f7ExtUniqueValFieldMapSource = getDataValidateParams().getF7ExtUniqueValFieldMap();
        if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMapSource)) {
            f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMapSource.computeIfAbsent(mainEntityNum, val -> Maps.newHashMapWithExpectedSize(0));
        }
        return f7ExtUniqueValFieldMap.get(fieldNum);
    }
}
