/*
 * Publishes task progress to the shared hies app cache under MethodUtil.getTaskCachePath, e.g.
 * task 1001 of type IMPORT gives key import/1001/progress.
 */
package kd.hr.hies.common.task;

import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 导入导出任务的全局反馈
 */
public class IEGlobalTaskUtil {

    /**
     * 把任务进度（0-100）写入hies缓存，前端按同一key轮询
     */
    public static synchronized void feedbackProgress(String taskId, int progress, ImportCacheKeyType type) {
        HRAppCache.get("hies").put(MethodUtil.getTaskCachePath(taskId, type, "progress"), progress);
    }
}
