/*
 * Sets single task fields through TaskInfoHelper.update, sharing its lock; a null id is ignored
 * there.
 */
package kd.hr.hies.business;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hies.common.enu.TaskState;

/**
 * 导入任务状态维护
 */
public class TaskService {

    /**
     * 任务开始执行时标记为进行中
     */
    public static void updateTaskAFOOTStatus(Long taskPkId) {
        Map<String, Object> values = new HashMap<>(2);
        // Stored as the constant's name, matching how doUpdate writes status.
        values.put("status", TaskState.AFOOT.name());
        TaskInfoHelper.update(taskPkId, values);
    }

    /**
     * 写入执行中的性能日志
     */
    public static void updateTaskPerformance(Long taskPkId, String performanceLog) {
        Map<String, Object> values = new HashMap<>(2);
        // Replaces any earlier log, while a null log leaves the stored value as it is.
        values.put("performancelog", performanceLog);
        TaskInfoHelper.update(taskPkId, values);
    }
}
