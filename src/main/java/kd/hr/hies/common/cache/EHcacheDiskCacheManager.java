/*
 * Gives one import its own Ehcache store in a fresh temporary directory, holding up to 1000
 * entries on heap and up to 512 MB on disk. Values are read back by string key through get. The
 * disk pool is created with persistence off. close must run when the import ends: it shuts the
 * manager down and then deletes the directory.
 */
package kd.hr.hies.common.cache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.ehcache.Cache;
import org.ehcache.PersistentCacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 单次导入的磁盘缓存（Ehcache持久化到临时目录）：key -> 序列化后的数据包文本
 */
public class EHcacheDiskCacheManager {

    private static final Log LOG = LogFactory.getLog(EHcacheDiskCacheManager.class);

    private static final String CACHE_NAME = "hiesImportDiskCache";

    private final File dir;

    private final PersistentCacheManager cacheManager;

    private final Cache<String, String> cache;

    public EHcacheDiskCacheManager() throws IOException {
        // Each instance gets its own uniquely named directory, so two imports never share cache
        // files.
        dir = Files.createTempDirectory("hies_ehcache_").toFile();
        // build(true) initializes the manager at once, which getCache below needs in order to
        // return the configured cache.
        cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
                .with(CacheManagerBuilder.persistence(dir))
                .withCache(CACHE_NAME, CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, String.class,
                        ResourcePoolsBuilder.newResourcePoolsBuilder()
                                .heap(1000, EntryUnit.ENTRIES)
                                .disk(512, MemoryUnit.MB, false)))
                .build(true);
        cache = cacheManager.getCache(CACHE_NAME, String.class, String.class);
    }

    public String get(String key) {
        return cache.get(key);
    }

    /**
     * 关闭缓存并删除磁盘文件
     */
    public void close() {
        try {
            cacheManager.close();
        } catch (Throwable e) {
            LOG.error(e);
        }
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Reverse order visits children before their parent directory, so each directory is
            // empty when its own delete runs; a failed delete is ignored.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            LOG.error(e);
        }
    }
}
