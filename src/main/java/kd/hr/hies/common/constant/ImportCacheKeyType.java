/*
 * Namespace for task cache keys; the lowercased constant name forms the first segment of the key
 * path.
 */
package kd.hr.hies.common.constant;

/**
 * 任务缓存key的命名空间
 */
public enum ImportCacheKeyType {
    IMPORT
}
