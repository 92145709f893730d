/*
 * Collects, for one base-data field of an import entity, the lookup conditions gathered from the
 * rows and turns them into ORM query filters. Callers record conditions with putWhere and set the
 * entity type, base-data entity number and flags through setters. getQFiltrs then builds the basic
 * filter once through getBasicQFilter, skipping keys that already have data in the
 * BaseDataContainer, and appends the default filters from ImportServiceHelper.
 * getBDRefPermQFilters adds a data-permission filter and widens selectFields with the properties
 * that filter references. entityType must be set before any filter is built.
 */
package kd.hr.impt.core.validate.dto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class BaseDataWrapping {

    /**
     * 基础资料字段
     */
    private final IBasedataField prop;
    /**
     * 字段所在单据实体
     */
    private MainEntityType entityType;
    /**
     * 基础资料实体标识
     */
    private String baseDataEntityNum;
    /**
     * 是否为自定义基础资料
     */
    private boolean isBaseDataCtrl = false;
    /**
     * 人事服务的基础资料
     */
    private boolean isHRPersonProp = false;
    /**
     * 字段所在实体是否允许禁用数据
     */
    private boolean allowDisableData = false;
    /**
     * 使用组织的值
     */
    private Set<Object> useOrgValue;
    /**
     * 使用组织的字段key
     */
    private String useOrgFieldKey;
    /**
     * 使用组织的字段所在单据实体num
     */
    private String useOrgEntityNum;
    /**
     * <key, where 条件>
     */

    private Map<Object, Map<String, Object>> whereMap = new HashMap<>();

    /**
     * 数据源的类型如果是自定义lookUp,where条件在此配置
     */
    private List<Map<String, Object>> sourceCondition = new LinkedList<>();

    /**
     * 基础资料查询字段
     */
    private Set<String> selectFields;

    /**
     * Built on the first call to getBasicQFilter and reused afterwards; setBasicQFilter replaces
     * it, and setting it to null makes the next call rebuild it.
     */
    private QFilter basicQFilter;
    /**
     * 子实体字段名称
     * 若是子实体字段，则有值，否则为null
     */
    private String entryPropName;

    /**
     * 基础资料数据格式
     * 值为name / number / id
     */
    private String baseDataFormat = "number";

    /**
     * 模板导入中存在通过字段值进行唯一性判断的F7字段
     */
    private String[] extF7UniqueVal;

    /**
     * An IQueryProp field is marked as an HR person field; a null or empty format keeps the
     * default "number".
     */
    public BaseDataWrapping(IBasedataField prop, Set<String> selectFields, String baseDataFormat) {
        this.prop = prop;
        if (prop instanceof IQueryProp) {
            this.isHRPersonProp = true;
        }
        this.selectFields = selectFields;

        if (StringUtils.isNotEmpty(baseDataFormat)) {
            this.baseDataFormat = baseDataFormat;
        }
    }

    /**
     * 记录查询当前字段基础资料使用的 where 条件
     *
     * @param key        条件的键
     * @param jsonObject where 条件
     */
    public void putWhere(Object key, JSONObject jsonObject) {
        // The JSON object is serialized and parsed again into a new Map, so later changes to the
        // caller's object do not reach whereMap; a repeated key replaces the earlier condition.
        this.whereMap.put(key, JSON.parseObject(jsonObject.toJSONString(), Map.class));
    }

    public IBasedataField getProp() {
        return prop;
    }

    public Map<Object, Map<String, Object>> getWhereMap() {
        return whereMap;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
    }

    public String getBaseDataEntityNum() {
        return baseDataEntityNum;
    }

    public void setBaseDataEntityNum(String baseDataEntityNum) {
        this.baseDataEntityNum = baseDataEntityNum;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public boolean isBaseDataCtrl() {
        return isBaseDataCtrl;
    }

    public void setBaseDataCtrl(boolean baseDataCtrl) {
        isBaseDataCtrl = baseDataCtrl;
    }

    public Set<Object> getUseOrgValue() {
        return useOrgValue;
    }

    /**
     * Adds to an accumulated set instead of replacing it; the set is created on the first call
     * even when the value is null or blank, but such values are not added.
     */
    public void setUseOrgValue(Object useOrgValue) {
        if (this.useOrgValue == null) {
            this.useOrgValue = new HashSet<>();
        }
        if (useOrgValue != null && StringUtils.isNotBlank(String.valueOf(useOrgValue))) {
            this.useOrgValue.add(useOrgValue);
        }
    }

    public String getUseOrgEntityNum() {
        return useOrgEntityNum;
    }

    public void setUseOrgEntityNum(String useOrgEntityNum) {
        this.useOrgEntityNum = useOrgEntityNum;
    }

    public boolean isAllowDisableData() {
        return allowDisableData;
    }

    public void setAllowDisableData(boolean allowDisableData) {
        this.allowDisableData = allowDisableData;
    }

    public String[] getExtF7UniqueVal() {
        return extF7UniqueVal;
    }

    public void setExtF7UniqueVal(String[] extF7UniqueVal) {
        this.extF7UniqueVal = extF7UniqueVal;
    }

    /**
     * Returns null when nothing is left to query, that is when whereMap is empty or every key
     * already has data in the container. Otherwise the basic filter comes first, followed by any
     * default filters for the field's base entity, which depend on allowDisableData.
     */
    public QFilter[] getQFiltrs(BaseDataContainer baseDataContainer) {
        List<QFilter> qFilters = new ArrayList<>();
        QFilter qFilter = getBasicQFilter(baseDataContainer);
        if (qFilter == null) { // 没有需要查询的条件
            return null;
        }
        qFilters.add(qFilter);
        List<QFilter> defaultQFilter = ImportServiceHelper.getDefaultQFilter(this.entityType.getName(), (IDataEntityProperty) this.prop,
                this.prop.getBaseEntityId(), this.allowDisableData);
        if (defaultQFilter.size() > 0) {
            qFilters.addAll(defaultQFilter);
        }
        return qFilters.toArray(new QFilter[0]);
    }

    /**
     * Only where entries whose key has no record in the container contribute. When extF7UniqueVal
     * is set, or the format is not number, name or id, each entry's pairs are joined with AND and
     * the entries with OR, e.g. (number = A and name = X) or (number = B and name = Y). Otherwise
     * every value goes into one list and the result is a single "in" filter on the last key seen,
     * e.g. entries {number:A} and {number:B} give number in [A, B].
     */
    private QFilter buildBasicQFilter(BaseDataContainer baseDataContainer) {
        QFilter qFilter = null;
        List<Object> list = Lists.newLinkedList();
        String singleKey = "";

        for (Map.Entry<Object, Map<String, Object>> entry : this.whereMap.entrySet()) {
            QFilter qFilterTemp = null;
            // 基础资料容器中已有数据的不再查询
            if (ObjectUtils.isEmpty(baseDataContainer.getBaseDataDy(this.entityType.getName(), this.getBaseDataEntityNum(),
                    this.getProp().getName(), entry.getKey()))) {
                for (Map.Entry<String, Object> entryTemp : entry.getValue().entrySet()) {
                    String key = entryTemp.getKey();
                    // Keys starting with $ never reach the filter.
                    if (key.startsWith("$")) {
                        continue;
                    }
                    key = getHRControlQueryKey(key);
                    Object val = entryTemp.getValue();
                    // For a Long entry key the value is parsed as a long, so it must then be a
                    // numeric string.
                    if (entry.getKey() instanceof Long) {
                        val = Long.parseLong((String) entryTemp.getValue());
                    }
                    if (!ObjectUtils.isEmpty(this.extF7UniqueVal) || (!baseDataFormat.equals("number") &&
                                                                      !baseDataFormat.equals("name") && !baseDataFormat.equals("id"))) {
                        if (qFilterTemp == null) {
                            qFilterTemp = new QFilter(key, "=", val);
                        } else {
                            qFilterTemp.and(new QFilter(key, "=", val));
                        }
                    } else {
                        // Only one key name survives in list mode, so every entry is expected to
                        // use the same key.
                        singleKey = key;
                        list.add(val);
                    }
                }
                // In list mode qFilterTemp stays null, so qFilter remains null here and is set
                // only from the list below.
                if (qFilter == null) {
                    qFilter = qFilterTemp;
                } else {
                    qFilter = qFilter.or(qFilterTemp);
                }
            }
        }

        if (ObjectUtils.isNotEmpty(list)) {
            qFilter = new QFilter(singleKey, "in", list);
        }
        return qFilter;
    }

    /**
     * For an HR person field whose base entity is hrpi_depempf7query or hrpi_employeef7query, any
     * key other than id (in any case) is prefixed, e.g. "number" becomes "person.number"; other
     * fields keep the key unchanged.
     */
    public String getHRControlQueryKey(String key) {
        if (this.prop instanceof IQueryProp) {
            String baseEntityId = this.prop.getBaseEntityId();
            if (("hrpi_depempf7query".equals(baseEntityId) ||
                 "hrpi_employeef7query".equals(baseEntityId)) && !key.equalsIgnoreCase("id")) {
                key = "person." + key;
            }
        }
        return key;
    }


    /**
     * Resolves the permission app from appId and from whether the field's entity is the main form,
     * then fetches the data rule for this field, so appId, mainFormId and entityType must be set.
     * When a rule exists, its property and the properties of all its nested filters are added to
     * selectFields, which must therefore be a non-null mutable set.
     */
    public QFilter getBDRefPermQFilters() {
        String fieldName = this.prop.getName();
        String currentEntityId = this.entityType.getName();
        boolean isMainEntity = currentEntityId.equals(this.mainFormId);
        String bizAppId = DataValidateServiceHelper.getPermAppIdPkid(this.appId, currentEntityId, isMainEntity);
        QFilter result = DataValidateServiceHelper.getDataRuleForBdProp(currentEntityId, bizAppId, fieldName, "47150e89000000ac");
        if (result != null) {
            this.selectFields.add(result.getProperty());
            result.getNests(true).forEach(nest -> this.selectFields.add(nest.getFilter().getProperty()));
        }
        return result;
    }

    /**
     * Builds against the container passed on the first call; later calls return the cached filter
     * whatever container they pass.
     */
    public QFilter getBasicQFilter(BaseDataContainer baseDataContainer) {
        if (basicQFilter == null) {
            basicQFilter = buildBasicQFilter(baseDataContainer);
        }
        return basicQFilter;
    }


    public void setBasicQFilter(QFilter basicQFilter) {
        this.basicQFilter = basicQFilter;
    }

    public String getEntryPropName() {
        return entryPropName;
    }

    public void setEntryPropName(String entryPropName) {
        this.entryPropName = entryPropName;
    }

    public List<Map<String, Object>> getSourceCondition() {
        return sourceCondition;
    }

    public boolean isHRPersonProp() {
        return isHRPersonProp;
    }

    public String getUseOrgFieldKey() {
        return useOrgFieldKey;
    }

    public void setUseOrgFieldKey(String useOrgFieldKey) {
        this.useOrgFieldKey = useOrgFieldKey;
    }

    public String getBaseDataFormat() {
        return this.baseDataFormat;
    }

    private String appId;
    private String mainFormId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainFormId() {
        return mainFormId;
    }

    public void setMainFormId(String mainFormId) {
        this.mainFormId = mainFormId;
    }
}
