package kd.hr.impt.common.plugin;

/**
 * 加载起始页面后的事件参数
 */
public class AfterLoadStartPageEventArgs extends ImportBaseEventArgs {
}
