package kd.hr.impt.common.plugin;

/**
 * 上传文件后的事件参数
 */
public class AfterUploadFileEventArgs extends ImportBaseEventArgs {
}
