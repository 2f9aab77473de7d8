// Stand-in for the host platform: ids from the host's counter.
package kd.bos.servicehelper;

import kd.bos.data.MemoryStore;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return MemoryStore.newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return MemoryStore.newIds(count);
    }
}
