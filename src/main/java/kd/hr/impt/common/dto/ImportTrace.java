package kd.hr.impt.common.dto;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 导入跟踪信息：运行参数、计数与缓存统计
 */
public class ImportTrace {

    /**
     * Callers put values that may be absent (for example a missing request parameter); a null
     * value is skipped instead of failing the import.
     */
    private final ConcurrentHashMap<String, Object> other = new ConcurrentHashMap<String, Object>() {
        private static final long serialVersionUID = 4527361093164529214L;

        @Override
        public Object put(String key, Object value) {
            // A null value leaves any existing entry in place and returns it.
            return value == null ? get(key) : super.put(key, value);
        }
    };

    /**
     * Plain ConcurrentHashMap: putting a null value here throws NullPointerException.
     */
    private final ConcurrentHashMap<String, Object> mems = new ConcurrentHashMap<>();

    /**
     * These two are plain HashMaps, unlike the maps above, so concurrent updates need outside
     * synchronization.
     */
    private final HashMap<String, Integer> billCount = new HashMap<>();

    private final HashMap<String, Integer> bdCacheCount = new HashMap<>();

    public ConcurrentHashMap<String, Object> getOther() {
        return other;
    }

    public ConcurrentHashMap<String, Object> getMems() {
        return mems;
    }

    public HashMap<String, Integer> getBillCount() {
        return billCount;
    }

    public HashMap<String, Integer> getBdCacheCount() {
        return bdCacheCount;
    }
}
