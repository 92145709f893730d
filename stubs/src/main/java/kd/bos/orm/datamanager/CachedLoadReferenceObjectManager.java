// Stand-in for the host platform: reference-data cache switch (the in-memory store has no such cache).
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {

    public static void disableRefBasedataCache(boolean disable) {
        // nothing is cached, so there is nothing to turn off
    }
}
