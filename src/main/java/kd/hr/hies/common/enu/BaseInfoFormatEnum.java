/*
 * Each base-data import format paired with its lowercase code in a template field.
 */
package kd.hr.hies.common.enu;

/**
 * 基础资料导入格式（模板字段的imptattr）
 */
public enum BaseInfoFormatEnum {
    NUMBER("number"),
    NAME("name");

    private final String code;

    BaseInfoFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
