package kd.hr.hies.common.enu;

/**
 * 导入任务状态，以枚举名存入任务记录的status字段
 */
public enum TaskState {
    /**
     * 进行中
     */
    AFOOT,
    /**
     * 已完成
     */
    FINISHED,
    /**
     * 已终止（系统终止或用户终止）
     */
    TERMINATED
}
