// Stand-in for the host platform: database id service.
package kd.bos.db;

import kd.bos.orm.store.MemoryStore;

public class DB {

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.newId();
        }
        return ids;
    }
}
