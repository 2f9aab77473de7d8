package kd.fi.er.business.cache;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Values a page shares across requests (task progress, errors, tips), kept in the shared cache
 * under the page's id for an hour.
 */
public class ErCloudFrameworkCache {

    /**
     * One hour; each put starts the hour again for that key.
     */
    private static final int TIMEOUT_SECONDS = 3600;

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    private static String key(String pageId, String key) {
        // Page "p1" with key "progress" gives "er_page_p1_progress", so pages never share an
        // entry.
        return "er_page_" + pageId + "_" + key;
    }

    public static String getValueByPageId(String pageId, String key) {
        return cache().get(key(pageId, key));
    }

    public static void putValueByPageId(String pageId, String key, String value) {
        cache().put(key(pageId, key), value, TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public static void removeCache(String pageId, String key) {
        cache().remove(key(pageId, key));
    }
}
