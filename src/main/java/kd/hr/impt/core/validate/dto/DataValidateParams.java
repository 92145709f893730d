/*
 * Carries the settings shared by the data validation of one import: the template, per-entity field
 * lists, header index maps, rule scripts, unique-key and F7 uniqueness maps, and the base-data
 * container. Only the delete-template flag is fixed at construction; everything else is filled
 * through setters before validation reads it. The setters that take an entity number create their
 * map on first use and add or replace one entry, while the other setters replace the whole map.
 * The per-entity getters read their map directly, so the matching setter has to run first;
 * getNonFieldPermMap is the one exception.
 */
package kd.hr.impt.core.validate.dto;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.formula.BOSExpression;
import kd.hr.impt.core.init.ImportStart;

/**
 * 数据校验的参数对象
 *
 */
public class DataValidateParams {

    /**
     * 是否为删除数据模板
     */
    private final boolean isDeleteTemplate;
    /**
     * 是否为串行模式
     */
    private boolean serialModel;
    /**
     * 导入模板dy
     */
    private DynamicObject tpl;
    /**
     * 实体必填字段
     * <实体num,List<IDataEntityProperty>>
     */
    private Map<String, List<IDataEntityProperty>> entity2MustFillInFields;
    /**
     * 基础资料数据容器
     */
    private BaseDataContainer baseDataContainer;
    /**
     * 实体字段规则Script
     */
    private Table<String, String, BOSExpression> entity2DataRuleScript;
    /**
     * 需要格式化电话的字段
     */
    private Map<String, List<String>> needFormatTelFields;
    /**
     * 需要格式化邮箱的字段
     */
    private Map<String, List<String>> needFormatEmailFields;
    /**
     * 日期范围
     */
    private Map<String, Map<String, String>> dateRangeFields;
    /**
     * 时间范围
     */
    private Map<String, Map<String, String>> timeRangeFields;
    /**
     * 字段标识
     */
    private Map<String, Map<String, String>> marksMap;
    /**
     * 国家到区号的映射
     */
    private Map<String, String> countryToAreaCode;
    /**
     * 当前引入的基础资料是否是自定义数据
     */
    private Map<String, Boolean> isBaseDataCtrlMap = new HashMap<>();
    /**
     * 校验实体的唯一键
     * <实体名，List<唯一键>>
     */
    private Map<String, List<String>> uniqueKeyFieldsMap;
    /**
     * 没有填报单据字段权限的字段Set
     */
    private Map<String, Set<String>> nonFieldPermMap;
    /**
     * 实体到编号索引的映射
     */
    private Map<String, String> entityToNumberKey;
    /**
     * 表头的index
     * <实体num,<index,表头名称>>
     */
    private Map<String, Map<String, String>> cellIndexOfEntities;

    /**
     * 表头的index的另一种形式
     * <实体num,<表头名称,index>>
     */
    private Map<String, Map<String, String>> cellNameIndexOfEntities;

    // 字段默认值信息
    private JSONObject tplFieldDefValue;

    private ImportStart importStart;

    // 数据包是否允许禁用数据
    private boolean allowDisableData = false;

    // 自定义参数
    private Object customParam;
    /**
     * 模板导入中存在通过字段值进行唯一性判断的F7字段
     */
    private Map<String, Map<String, String>> f7ExtUniqueValMap;

    /**
     * 通过F7字段值进行唯一性判断的字段信息，按实体分组
     */
    private Map<String, Map<String, Map<String, String>>> f7ExtUniqueValFieldMap;

    /**
     * 实体的扩展唯一值映射
     */
    private Map<String, String> entityExtUniqueValMap;

    /**
     * Only the delete-template flag is final. isBaseDataCtrlMap starts as an empty map and
     * allowDisableData as false, while every other field stays null until its setter runs.
     */
    public DataValidateParams(boolean isDeleteTemplate) {
        this.isDeleteTemplate = isDeleteTemplate;
    }

    /**
     * Returns the index-to-header-name map of one entity, or null for an entity without one;
     * setCellIndexOfEntities must have been called first.
     */
    public Map<String, String> getCellIndexOfEntities(String entityNum) {
        return cellIndexOfEntities.get(entityNum);
    }

    public void setCellIndexOfEntities(Map<String, Map<String, String>> cellIndexOfEntities) {
        this.cellIndexOfEntities = cellIndexOfEntities;
    }


    /**
     * Inverse view of getCellIndexOfEntities, mapping header name to index; the two maps are set
     * separately, so the caller keeps them consistent.
     */
    public Map<String, String> getCellNameIndexOfEntities(String entityNum) {
        return cellNameIndexOfEntities.get(entityNum);
    }

    public void setCellNameIndexOfEntities(Map<String, Map<String, String>> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities = cellNameIndexOfEntities;
    }

    public boolean isDeleteTemplate() {
        return isDeleteTemplate;
    }


    public Map<String, List<String>> getUniqueKeyFieldsMap() {
        return uniqueKeyFieldsMap;
    }

    public void setUniqueKeyFieldsMap(Map<String, List<String>> uniqueKeyFieldsMap) {
        this.uniqueKeyFieldsMap = uniqueKeyFieldsMap;
    }

    /**
     * Returns the live map, so callers can add entries to it directly without going through the
     * setter.
     */
    public Map<String, Boolean> getIsBaseDataCtrlMap() {
        return isBaseDataCtrlMap;
    }

    public void setIsBaseDataCtrlMap(Map<String, Boolean> isBaseDataCtrlMap) {
        this.isBaseDataCtrlMap = isBaseDataCtrlMap;
    }

    public DynamicObject getTpl() {
        return this.tpl;
    }

    public void setTpl(DynamicObject tpl) {
        this.tpl = tpl;
    }

    public boolean isSerialModel() {
        return serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    public Map<String, List<IDataEntityProperty>> getEntity2MustFillInFields() {
        return entity2MustFillInFields;
    }

    public void setEntity2MustFillInFields(Map<String, List<IDataEntityProperty>> entity2MustFillInFields) {
        this.entity2MustFillInFields = entity2MustFillInFields;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    /**
     * Looks up by entity number; throws NullPointerException if setNeedFormatTelFields was never
     * called, and returns null for an entity that was never registered.
     */
    public List<String> getNeedFormatTelFields(String entityNum) {
        return needFormatTelFields.get(entityNum);
    }

    /**
     * Creates the map on first use and replaces any earlier list for the same entity.
     */
    public void setNeedFormatTelFields(String entityNum, List<String> needFormatTelFields) {
        if (this.needFormatTelFields == null) {
            this.needFormatTelFields = new HashMap<>();
        }
        this.needFormatTelFields.put(entityNum, needFormatTelFields);
    }

    /**
     * Same rules as the telephone lookup: setNeedFormatEmailFields must have run for some entity,
     * and an unregistered entity yields null.
     */
    public List<String> getNeedFormatEmailFields(String entityNum) {
        return this.needFormatEmailFields.get(entityNum);
    }

    public void setNeedFormatEmailFields(String entityNum, List<String> needFormatEmailFields) {
        if (this.needFormatEmailFields == null) {
            this.needFormatEmailFields = new HashMap<>();
        }
        this.needFormatEmailFields.put(entityNum, needFormatEmailFields);
    }

    /**
     * Two-key lookup in the Guava table by entity number and permission status; returns null when
     * that pair has no script, and requires the table to have been set.
     */
    public BOSExpression getEntity2DataRuleScript(String entityNum, String permissionStatus) {
        return this.entity2DataRuleScript.get(entityNum, permissionStatus);
    }

    public void setEntity2DataRuleScript(Table<String, String, BOSExpression> entity2DataRuleScript) {
        this.entity2DataRuleScript = entity2DataRuleScript;
    }

    public Map<String, String> getCountryToAreaCode() {
        return countryToAreaCode;
    }

    public void setCountryToAreaCode(Map<String, String> countryToAreaCode) {
        this.countryToAreaCode = countryToAreaCode;
    }

    /**
     * Unlike the other per-entity getters, returns a new empty set while no entity has been
     * registered; once the map exists, an unknown entity yields null.
     */
    public Set<String> getNonFieldPermMap(String entityNum) {
        if (this.nonFieldPermMap == null) {
            return new HashSet<>();
        }
        return this.nonFieldPermMap.get(entityNum);
    }

    /**
     * Replaces the whole set of an entity rather than merging with an earlier one.
     */
    public void setNonFieldPermMap(String entityNum, Set<String> nonFieldPermMap) {
        if (this.nonFieldPermMap == null) {
            this.nonFieldPermMap = new HashMap<>();
        }
        this.nonFieldPermMap.put(entityNum, nonFieldPermMap);
    }

    /**
     * Requires setDateRangeFields to have run for some entity; returns that entity's
     * String-to-String map, or null if it was never registered.
     */
    public Map<String, String> getDateRangeFields(String entityNum) {
        return this.dateRangeFields.get(entityNum);
    }

    /**
     * Creates the map on first use; a second call for the same entity replaces its map.
     */
    public void setDateRangeFields(String entityNum, Map<String, String> dateRangeFields) {
        if (this.dateRangeFields == null) {
            this.dateRangeFields = new HashMap<>();
        }
        this.dateRangeFields.put(entityNum, dateRangeFields);
    }

    /**
     * Requires setTimeRangeFields to have run for some entity; returns null for an unregistered
     * entity.
     */
    public Map<String, String> getTimeRangeFields(String entityNum) {
        return this.timeRangeFields.get(entityNum);
    }

    public void setTimeRangeFields(String entityNum, Map<String, String> timeRangeFields) {
        if (this.timeRangeFields == null) {
            this.timeRangeFields = new HashMap<>();
        }
        this.timeRangeFields.put(entityNum, timeRangeFields);
    }

    public ImportStart getImportStart() {
        return importStart;
    }

    public void setImportStart(ImportStart importStart) {
        this.importStart = importStart;
    }

    public Object getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = customParam;
    }

    public boolean isAllowDisableData() {
        return allowDisableData;
    }

    public void setAllowDisableData(boolean allowDisableData) {
        this.allowDisableData = allowDisableData;
    }

    /**
     * Requires setMarksMap to have run for some entity; returns null for an entity without marks.
     */
    public Map<String, String> getMarksMap(String entityNum) {
        return this.marksMap.get(entityNum);
    }

    /**
     * Creates the map on first use; a second call for the same entity replaces its marks.
     */
    public void setMarksMap(String entityNum, Map<String, String> marksMap) {
        if (this.marksMap == null) {
            this.marksMap = new HashMap<>();
        }
        this.marksMap.put(entityNum, marksMap);
    }

    public JSONObject getTplFieldDefValue() {
        return tplFieldDefValue;
    }

    public void setTplFieldDefValue(JSONObject tplFieldDefValue) {
        this.tplFieldDefValue = tplFieldDefValue;
    }

    /**
     * Returns the whole two-level map as stored; there is no per-entity lookup here, so callers
     * index it themselves.
     */
    public Map<String, Map<String, String>> getF7ExtUniqueValMap() {
        return f7ExtUniqueValMap;
    }

    public void setF7ExtUniqueValMap(Map<String, Map<String, String>> f7ExtUniqueValMap) {
        this.f7ExtUniqueValMap = f7ExtUniqueValMap;
    }

    /**
     * Three-level map grouped by entity, as stored by the setter; returned without copying.
     */
    public Map<String, Map<String, Map<String, String>>> getF7ExtUniqueValFieldMap() {
        return f7ExtUniqueValFieldMap;
    }

    public void setF7ExtUniqueValFieldMap(Map<String, Map<String, Map<String, String>>> f7ExtUniqueValFieldMap) {
        this.f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMap;
    }

    public Map<String, String> getEntityExtUniqueValMap() {
        return entityExtUniqueValMap;
    }

    public void setEntityExtUniqueValMap(Map<String, String> entityExtUniqueValMap) {
        this.entityExtUniqueValMap = entityExtUniqueValMap;
    }

    public Map<String, String> getEntityToNumberKey() {
        return entityToNumberKey;
    }

    public void setEntityToNumberKey(Map<String, String> entityToNumberKey) {
        this.entityToNumberKey = entityToNumberKey;
    }

}
