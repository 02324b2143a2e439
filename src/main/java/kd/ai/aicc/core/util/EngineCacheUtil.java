/*
 * The console's local memory caches, one by name. A cache keeps the timeout it was first asked
 * with; getLocalCache keeps entries for 300 seconds, as long as the connection test waits.
 */
package kd.ai.aicc.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.LocalMemoryCache;

public class EngineCacheUtil {

    private static final Map<String, LocalMemoryCache> CACHES = new ConcurrentHashMap<>();

    public static LocalMemoryCache getLocalCache(String name) {
        return getLocalCacheByTimeOut(name, 300);
    }

    public static LocalMemoryCache getLocalCacheByTimeOut(String name, int timeoutSeconds) {
        return CACHES.computeIfAbsent(name, key -> new LocalMemoryCache(timeoutSeconds));
    }
}
