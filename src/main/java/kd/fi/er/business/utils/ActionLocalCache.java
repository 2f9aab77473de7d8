package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

/**
 * Values shared by the code that one user action runs (one request): what the first part
 * computes, the later parts read. It lives in the host's cache of the current request.
 */
public class ActionLocalCache {

    private static final String CACHE_KEY = ActionLocalCache.class.getName();

    private final Map<String, Object> values = new HashMap<>();

    private ActionLocalCache() {
    }

    /** The cache of the current action. */
    public static ActionLocalCache get() {
        // The instanceof test also covers the case where nothing is stored yet (null).
        Object cache = ThreadCache.get(CACHE_KEY);
        if (cache instanceof ActionLocalCache) {
            return (ActionLocalCache) cache;
        }
        ActionLocalCache created = new ActionLocalCache();
        // Stored at once, so every later get() in the same request returns this same instance.
        ThreadCache.put(CACHE_KEY, created);
        return created;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** The value of the key, or the default when there is none. */
    public Object getDefaultIfNull(String key, Object defaultValue) {
        Object value = values.get(key);
        // A key stored with a null value also yields the default.
        return value == null ? defaultValue : value;
    }

    /** The value of the key in the group; computed by the supplier and kept the first time. */
    public Object get(String group, String key, Supplier<?> supplier) {
        // Group and key share one map with the keys given to put and getDefaultIfNull.
        String fullKey = group + "#" + key;
        // containsKey, so a null from the supplier is kept and the supplier runs at most once per
        // key.
        if (values.containsKey(fullKey)) {
            return values.get(fullKey);
        }
        Object value = supplier.get();
        values.put(fullKey, value);
        return value;
    }
}
