/*
 * Gives a custom validator exactly two placements around the built-in validators.
 */
package kd.hr.impt.common.enu;

/**
 * 自定义校验器相对内置校验器的执行顺序
 */
public enum ValidatorOrderEnum {

    BEFORE,

    AFTER
}
