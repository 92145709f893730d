/*
 * Exposes a live concurrent map from each sampling item to its value list; callers insert the
 * lists and append to them directly.
 */
package kd.hr.impt.common.dto;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 监控采样数据：采样项 -> 按时间顺序的采样值
 */
public class ImportSampling {

    private final Map<String, List<Object>> sampling = new ConcurrentHashMap<>();

    public Map<String, List<Object>> getSampling() {
        return sampling;
    }
}
