// Stand-in for the host platform: the caches of this host.
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final DistributeSessionlessCache sessionless = new DistributeSessionlessCache();
    private final TempFileCache tempFiles = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return sessionless;
    }

    /**
     * Region ignored: every region shares one cache here, unlike the platform.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return sessionless;
    }

    public TempFileCache getTempFileCache() {
        return tempFiles;
    }
}
