package kd.hr.impt.common.enu;

/**
 * 校验器类别，插件按类别注册自定义校验器
 */
public enum ValidatorEnum {

    /**
     * 必录校验
     */
    MUST_FILL_IN_VALIDATOR,

    /**
     * 自定义校验，包在全部内置校验器外
     */
    CUSTOM_VALIDATOR
}
