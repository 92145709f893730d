/*
 * Shared helpers for the built-in validators. DataValidateManager injects one DataValidateParams
 * and the enable flag. Using them, subclasses map a field to its spreadsheet column and column
 * name, and fetch the current user's permitted business units, cached per entity in the
 * BaseDataContainer. They also build string match keys: the two getPutWhereKey overloads produce
 * keys of the same shape, one from an imported cell value plus row data and one from a loaded
 * base-data object, so equal keys pair an import value with a record.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.DataValidateParams;

import org.apache.commons.lang3.StringUtils;

/**
 * 内置校验器基类，由DataValidateManager配置参数与启用状态
 */
public abstract class InnerValidateHandler extends AbstractValidateHandler {

    /**
     * getCellIndex and getCellName read this, so it must be injected before they are called.
     */
    private DataValidateParams dataValidateParams;

    private boolean enable = true;

    public void setDataValidateParams(DataValidateParams dataValidateParams) {
        this.dataValidateParams = dataValidateParams;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    protected DataValidateParams getDataValidateParams() {
        return dataValidateParams;
    }

    protected boolean isEnable() {
        return enable;
    }

    /**
     * 字段所在列的列号（如"C"）。依次按完整字段标识、一级字段标识、以其为前缀的列（如name.zh_CN）、
     * 树形分录的"_pid"/"_id"写法查找；找不到时返回字段标识本身
     */
    protected String getCellIndex(String fieldKey, String entityNumber) {
        Map<String, String> fieldToCell = dataValidateParams.getCellNameIndexOfEntities(entityNumber);
        if (fieldKey == null || fieldToCell == null) {
            return fieldKey;
        }
        String levelOneKey = MethodUtil.getLevelOneKey(fieldKey);
        // Example: "entry_pid" becomes "entry.pid" and "entry_id" becomes "entry.id"; any other
        // "_pid" or "_id" in the key is rewritten the same way.
        String entryKey = fieldKey.replace("_pid", ".pid").replace("_id", ".id");
        // An exact match wins over the entry form, which in turn wins over the level-one key.
        for (String key : new String[]{fieldKey, entryKey, levelOneKey}) {
            if (fieldToCell.containsKey(key)) {
                return fieldToCell.get(key);
            }
        }
        // The first column whose key starts with the level-one key and a dot is used, so when
        // several match, the choice follows the map's iteration order.
        for (Map.Entry<String, String> entry : fieldToCell.entrySet()) {
            if (entry.getKey().startsWith(levelOneKey + ".")) {
                return entry.getValue();
            }
        }
        return fieldKey;
    }

    /**
     * 列号对应的列名
     */
    protected String getCellName(String cellIndex, String entityNumber) {
        Map<String, String> cellToName = dataValidateParams.getCellIndexOfEntities(entityNumber);
        // A null column, a missing map for the entity, or an unknown column all give null.
        if (cellIndex == null || cellToName == null) {
            return null;
        }
        return cellToName.get(cellIndex);
    }

    /**
     * 当前用户对实体有权限的业务单元，首个元素为-2L表示全部有权限，-1L表示无任何权限。按实体缓存在容器中
     */
    protected List<Long> getPermMainBU(BaseDataContainer container, MainEntityType entityType, String entityNumber) {
        // A cached list is returned as is, so the permission service is called once per entity per
        // container.
        List<Long> permBU = container.getPermBU(entityNumber);
        if (permBU != null) {
            return permBU;
        }
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                PermCommonUtil.getPermOrgViewScheme(entityNumber), entityType.getAppId(), entityNumber, "47150e89000000ac");
        if (result.hasAllOrgPerm()) {
            permBU = Collections.singletonList(-2L);
        } else if (result.getHasPermOrgs() == null || result.getHasPermOrgs().isEmpty()) {
            permBU = Collections.singletonList(-1L);
        } else {
            // The permitted ids are copied into a new list before caching.
            permBU = new ArrayList<>(result.getHasPermOrgs());
        }
        container.setPermBU(entityNumber, permBU);
        return permBU;
    }

    /**
     * 导入值的匹配键：按导入格式取编码、名称、id或"编码##名称"，再拼接扩展唯一字段在行数据中的值。
     * 无可用匹配值时返回null
     */
    protected Object getPutWhereKey(JSONObject valueJson, String baseDataFormat, Map<String, Object> bdFieldMainPropName,
                                    JSONObject rowJson, String[] extF7UniqueVal, Map<String, String> f7ExtUniqueValFieldMap) {
        if (valueJson == null) {
            return null;
        }
        List<Object> values = new ArrayList<>(4);
        // Example: format "number_name" with no main-prop map matches "number" and "name".
        // {"number":"A01","name":"X"} plus extension field org with row value O1 gives
        // "A01##X##O1".
        for (String field : getMatchFields(baseDataFormat, bdFieldMainPropName)) {
            Object value = valueJson.get(field);
            // A missing or blank match value means there is no key at all, whereas a missing
            // extension value only becomes an empty segment.
            if (value == null || StringUtils.isBlank(String.valueOf(value))) {
                return null;
            }
            values.add(value);
        }
        if (extF7UniqueVal != null) {
            for (String ext : extF7UniqueVal) {
                // An extension name is first translated to its row column through the map;
                // otherwise it is used as is.
                String rowField = f7ExtUniqueValFieldMap != null && f7ExtUniqueValFieldMap.containsKey(ext) ? f7ExtUniqueValFieldMap.get(ext) : ext;
                values.add(rowJson == null ? null : rowJson.get(rowField));
            }
        }
        return joinKey(values);
    }

    /**
     * 已加载基础资料的匹配键，与导入值的匹配键一一对应
     */
    protected Object getPutWhereKey(DynamicObject dy, String customKeyPrefix, String baseDataFormat, Map<String, Object> bdFieldMainPropName,
                                    String[] extF7UniqueVal, Map<String, String> f7ExtUniqueValFieldMap) {
        List<Object> values = new ArrayList<>(4);
        for (String field : getMatchFields(baseDataFormat, bdFieldMainPropName)) {
            // Every match field except id is read with customKeyPrefix in front, and id is read
            // directly. Extension values are read from the object by their own names, without the
            // remapping used on the import side.
            values.add(dy.get("id".equalsIgnoreCase(field) ? field : customKeyPrefix + field));
        }
        if (extF7UniqueVal != null) {
            for (String ext : extF7UniqueVal) {
                values.add(dy.get(ext));
            }
        }
        return joinKey(values);
    }

    private static List<String> getMatchFields(String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        List<String> fields = new ArrayList<>(2);
        // A blank format means number; any other format is treated as a single field name, such as
        // id.
        if ("number_name".equalsIgnoreCase(baseDataFormat)) {
            fields.add(getMainPropName("number", bdFieldMainPropName));
            fields.add(getMainPropName("name", bdFieldMainPropName));
        } else {
            fields.add(getMainPropName(StringUtils.isBlank(baseDataFormat) ? "number" : baseDataFormat, bdFieldMainPropName));
        }
        return fields;
    }

    private static String getMainPropName(String format, Map<String, Object> bdFieldMainPropName) {
        Object prop = bdFieldMainPropName == null ? null : bdFieldMainPropName.get(format);
        // A configured non-blank string overrides the default name, so a map from "name" to a
        // custom property reads that property instead.
        return prop instanceof String && StringUtils.isNotBlank((String) prop) ? (String) prop : format;
    }

    private static String joinKey(List<Object> values) {
        StringBuilder key = new StringBuilder();
        for (Object value : values) {
            // Example: ["A01", null, a DynamicObject with pk 7] gives "A01####7", and an empty
            // list gives an empty string.
            if (key.length() > 0) {
                key.append("##");
            }
            if (value instanceof ILocaleString) {
                key.append(((ILocaleString) value).getLocaleValue());
            } else if (value instanceof DynamicObject) {
                key.append(((DynamicObject) value).getPkValue());
            } else {
                key.append(value == null ? "" : value);
            }
        }
        return key.toString();
    }
}
