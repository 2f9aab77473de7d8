// Stand-in for the host platform: a shared cache that keeps what is put (until its time runs out or it is removed).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    /**
     * Held in this process only, unlike the platform's cache, which is shared between servers.
     */
    private final Map<String, Object[]> values = new HashMap<String, Object[]>();

    public synchronized void put(String key, String value) {
        values.put(key, new Object[] {value, Long.MAX_VALUE});
    }

    public synchronized void put(String key, String value, int timeoutSeconds) {
        put(key, value, timeoutSeconds, TimeUnit.SECONDS);
    }

    public synchronized void put(String key, String value, int timeout, TimeUnit unit) {
        values.put(key, new Object[] {value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    public synchronized String get(String key) {
        Object[] v = values.get(key);
        if (v == null) {
            return null;
        }
        if ((Long) v[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return (String) v[0];
    }

    public synchronized boolean contains(String key) {
        return get(key) != null;
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }
}
