package kd.hr.impt.common.plugin;

/**
 * 模板表头校验后的事件参数
 */
public class AfterTemplateValidateEventArgs extends ImportBaseEventArgs {
}
