/*
 * Two outcomes only, with no separate value for partial success.
 */
package kd.hr.hies.common.enu;

/**
 * 导入任务结果，以枚举名存入任务记录的result字段；只有全部数据导入成功才是SUCCESS
 */
public enum TaskResult {
    SUCCESS,
    FAIL
}
