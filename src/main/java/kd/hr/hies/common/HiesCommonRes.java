/*
 * Resource keys for template save validation labels, each looked up through resId.
 */
package kd.hr.hies.common;

/**
 * hrmp-hies-common 资源项，资源id即常量名
 */
public enum HiesCommonRes {
    /**
     * 导入
     */
    TemplateSaveValidator_1,
    /**
     * 导出
     */
    TemplateSaveValidator_2;

    public String resId() {
        return name();
    }
}
