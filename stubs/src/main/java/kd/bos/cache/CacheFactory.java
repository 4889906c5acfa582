// Stand-in for the platform's cache factory: the caches last for one scenario run.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();
    private final Map<String, DistributeSessionlessCache> sessionless = new HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return sessionless.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    /** A new scenario run starts with empty caches. */
    public void clear() {
        sessionless.clear();
    }
}
