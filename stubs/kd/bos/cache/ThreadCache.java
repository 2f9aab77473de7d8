// Stand-in for the host platform: values kept for the current thread (one request).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<String, Object>();
        }
    };

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static boolean exists(String key) {
        return VALUES.get().containsKey(key);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }

    public static void clear() {
        VALUES.get().clear();
    }
}
