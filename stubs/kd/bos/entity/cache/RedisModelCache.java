// Stand-in for the host platform: the cache of the bill model of a page (targets of a conversion wait here until shown).
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class RedisModelCache {

    /**
     * Static in-process map in this stub; the platform's cache keeps page models in Redis.
     */
    private static final Map<String, DynamicObject> CACHE = new HashMap<>();

    private final IRefrencedataProvider refProvider;
    private final MainEntityType entityType;
    private final String pageId;

    public RedisModelCache(IRefrencedataProvider refProvider, MainEntityType entityType, String pageId) {
        this.refProvider = refProvider;
        this.entityType = entityType;
        this.pageId = pageId;
    }

    public static synchronized DynamicObject get(String pageId) {
        return CACHE.get(pageId);
    }

    public static synchronized void put(String pageId, DynamicObject dataEntity) {
        CACHE.put(pageId, dataEntity);
    }

    public IRefrencedataProvider getRefProvider() {
        return refProvider;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    /** Caches the whole bill under this page. */
    public void storeAll(DynamicObject dataEntity) {
        put(pageId, dataEntity);
    }

    /** Drops what is cached under this page. */
    public void release() {
        synchronized (RedisModelCache.class) {
            CACHE.remove(pageId);
        }
    }
}
