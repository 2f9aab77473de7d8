// Stand-in for the host platform: named locks held on this host.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

    private static final Map<String, String> HELD = new HashMap<String, String>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Who holds the lock, or null when nobody does. */
    public static synchronized String getLockInfo(String key) {
        return HELD.get(key);
    }

    public boolean tryLock() {
        synchronized (DLock.class) {
            if (HELD.containsKey(key)) {
                return false;
            }
            HELD.put(key, Thread.currentThread().getName());
            return true;
        }
    }

    public void unlock() {
        synchronized (DLock.class) {
            HELD.remove(key);
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
