// Stand-in for the HR platform's application cache: one per application, for the host's run; nothing here reads
// it back, so puts and removals only show in the runner's log.
package kd.hr.hbp.common.cache;

import java.util.HashMap;
import java.util.Map;

import host.Host;

public class HRAppCache implements IHRAppCache {
    private static final Map<String, HRAppCache> CACHES = new HashMap<>();
    private final String appId;

    private HRAppCache(String appId) {
        this.appId = appId;
    }

    public static IHRAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, HRAppCache::new);
    }

    @Override
    public void put(String key, String value) {
        Host.log("app cache " + appId + " put " + key + ": " + value);
    }

    @Override
    public void remove(String key) {
        Host.log("app cache " + appId + " remove " + key);
    }
}
