/*
 * Single operation source EXPORT, whose stored text is read through getValue.
 */
package kd.hr.hies.common.enu;

/**
 * 模板的操作来源（mapParam中的source）：按导入模板导出数据时为export
 */
public enum OprType {
    EXPORT("export");

    private final String value;

    OprType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
