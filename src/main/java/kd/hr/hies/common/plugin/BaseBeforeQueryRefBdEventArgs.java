/*
 * Carries the query settings that plugins may change before referenced base data is read: filters,
 * select fields and a comma-separated order string. The constructor sets only the extension and
 * custom parameters; the entity id, base data name, field id and source come in through setters,
 * and several of these have no getter here. selectFields starts as an empty ordered set, while
 * filters and orderbys start as null.
 */
package kd.hr.hies.common.plugin;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * 查询引用基础资料前事件参数：插件可修改查询条件、查询字段和排序
 */
public class BaseBeforeQueryRefBdEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = -5395437283810928345L;

    private String entityId;
    private String baseDataName;
    private String fieldId;
    private QFilter[] filters;
    /**
     * LinkedHashSet keeps fields in insertion order; HIESUtil.smartQueryF7 still puts id first and
     * accepts a null set if setSelectFields replaces this one.
     */
    private Set<String> selectFields = new LinkedHashSet<>(16);
    /**
     * 来源：dropdownList（单元格下拉）或 sheetList（引用sheet）
     */
    private String source;
    /**
     * 逗号分隔的排序
     */
    private String orderbys;

    public BaseBeforeQueryRefBdEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public void setBaseDataName(String baseDataName) {
        this.baseDataName = baseDataName;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getOrderbys() {
        return orderbys;
    }

    public void setOrderbys(String orderbys) {
        this.orderbys = orderbys;
    }
}
