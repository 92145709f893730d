// Stand-in for the host platform: the cache area of one application.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    /** The value stored under the key, or null. */
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
