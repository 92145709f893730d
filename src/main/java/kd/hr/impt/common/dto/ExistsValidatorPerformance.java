/*
 * Holds four string-keyed timing maps: total time, maximum time, run count and average time. The
 * getters return the live maps, so callers record figures by writing into them directly.
 * ConcurrentHashMap lets several threads put entries without outside synchronisation.
 */
package kd.hr.impt.common.dto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 存在性校验器各步骤的耗时统计（导入各环节的统计在此之上加队列与缓存数）
 */
public class ExistsValidatorPerformance {

    private final Map<String, Integer> totalExpense = new ConcurrentHashMap<>();

    private final Map<String, Integer> maxExpense = new ConcurrentHashMap<>();

    private final Map<String, Integer> totalExcuteCount = new ConcurrentHashMap<>();

    private final Map<String, Integer> averageExpense = new ConcurrentHashMap<>();

    public Map<String, Integer> getTotalExpense() {
        return totalExpense;
    }

    public Map<String, Integer> getMaxExpense() {
        return maxExpense;
    }

    public Map<String, Integer> getTotalExcuteCount() {
        return totalExcuteCount;
    }

    public Map<String, Integer> getAverageExpense() {
        return averageExpense;
    }
}
