package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;

/**
 * Values shared by the code that one user action runs (one request): what the first part
 * computes, the later parts read. The cache of a thread starts empty again with each new request.
 */
public class ActionLocalCache {

    private static final ThreadLocal<ActionLocalCache> CURRENT = new ThreadLocal<>();

    private final String requestId;
    private final Map<String, Object> values = new HashMap<>();

    private ActionLocalCache(String requestId) {
        this.requestId = requestId;
    }

    private static String currentRequestId() {
        RequestContext context = RequestContext.get();
        return context == null ? null : context.getTraceId();
    }

    /** The cache of the current action. */
    public static ActionLocalCache get() {
        String requestId = currentRequestId();
        ActionLocalCache cache = CURRENT.get();
        if (cache == null || !Objects.equals(cache.requestId, requestId)) {
            cache = new ActionLocalCache(requestId);
            CURRENT.set(cache);
        }
        return cache;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** The value of the key, or the default when there is none. */
    public Object getDefaultIfNull(String key, Object defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : value;
    }

    /** The value of the key in the group; computed by the supplier and kept the first time. */
    public Object get(String group, String key, Supplier<?> supplier) {
        String fullKey = group + "#" + key;
        if (values.containsKey(fullKey)) {
            return values.get(fullKey);
        }
        Object value = supplier.get();
        values.put(fullKey, value);
        return value;
    }
}
