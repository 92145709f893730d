/*
 * Reads import tuning values from JVM system properties on every call, so a changed property takes
 * effect on the next read.
 */
package kd.hr.hies.common.constant;

/**
 * 导入配置项：取自JVM系统属性，未配置时取默认值
 */
public final class MCConfigConstant {

    /**
     * 导入队列长度，默认500
     */
    public static int getQueueSize() {
        // Math.max keeps the queue length at least 1 when the property is set to 0 or a negative
        // number.
        return Math.max(1, Integer.getInteger("hies.import.queueSize", 500));
    }

    /**
     * 调用保存操作的标准耗时（毫秒），默认3000
     */
    public static Integer getStandExpense() {
        // Boxed return, but the default means it is never null.
        return Integer.getInteger("hies.import.callopStandExpense", 3000);
    }

    /**
     * 是否把性能日志定时写入任务，"true"时写入，默认"false"
     */
    public static String isPrintMonitorLog() {
        return System.getProperty("hies.import.printMonitorLog", "false");
    }

    /**
     * 每个缓存key在堆内保留的基础资料导入值个数上限，超过后转入堆外或压缩，默认10000
     */
    public static int getF7CacheMaxCount() {
        return Integer.getInteger("hies.import.f7CacheMaxCount", 10000);
    }

    /**
     * 校验工作线程数上限，默认4
     */
    public static int getWorkerMaxThread() {
        return Math.max(1, Integer.getInteger("hies.import.workerMaxThread", 4));
    }
}
