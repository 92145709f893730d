/*
 * Adds three name-keyed integer tallies to the inherited validator timings. Each getter returns
 * the live ConcurrentHashMap, so writers update counts in place, and several threads can do so at
 * once.
 */
package kd.hr.impt.common.dto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 导入各环节耗时与队列统计，由 Monitor 写入并序列化到性能日志
 */
public class ImportPerformance extends ExistsValidatorPerformance {

    /**
     * A ConcurrentHashMap rejects null keys and null values on put.
     */
    private final Map<String, Integer> totalQueueCount = new ConcurrentHashMap<>();

    private final Map<String, Integer> maxQueueCount = new ConcurrentHashMap<>();

    private final Map<String, Integer> totalCachedCount = new ConcurrentHashMap<>();

    public Map<String, Integer> getTotalQueueCount() {
        return totalQueueCount;
    }

    public Map<String, Integer> getMaxQueueCount() {
        return maxQueueCount;
    }

    public Map<String, Integer> getTotalCachedCount() {
        return totalCachedCount;
    }
}
