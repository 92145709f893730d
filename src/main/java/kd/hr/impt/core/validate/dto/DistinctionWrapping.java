/*
 * Identifies one kind of referenced base data by entity ID, standard type and field key,
 * optionally carrying the field's RefBillProp. Equality and hash code use only the three
 * identifying strings, so instances can serve as set or map keys that merge duplicates whatever
 * property is attached.
 */
package kd.hr.impt.core.validate.dto;

import com.google.common.base.Objects;

import kd.bos.entity.property.RefBillProp;

/**
 * 基础资料不同类型的封装实体
 *
 */
public class DistinctionWrapping {

    /**
     * 基础资料实体ID
     */
    private String entityId;
    /**
     * 基础资料标准类型
     */
    private String bdType;
    /**
     * 字段KEY
     */
    private String fieldKey;
    /**
     * 字段属性
     */
    private RefBillProp property;

    public DistinctionWrapping(String entityId, String bdType, String fieldKey) {
        this.entityId = entityId;
        this.bdType = bdType;
        this.fieldKey = fieldKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getBdType() {
        return bdType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public RefBillProp getProperty() {
        return property;
    }

    public void setProperty(RefBillProp property) {
        this.property = property;
    }

    /**
     * Two wrappings with different properties compare equal when entity ID, type and key match; a
     * null component matches only null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DistinctionWrapping that = (DistinctionWrapping) o;
        return Objects.equal(entityId, that.entityId) && Objects.equal(bdType, that.bdType)
                && Objects.equal(fieldKey, that.fieldKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(entityId, bdType, fieldKey);
    }

}
