// Stand-in for the kd.bos host platform (see README): a local cache whose entries expire a set time after they are put.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {

    private final long timeoutMillis;
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    /** A timeout of 0 keeps entries until they are removed. */
    public LocalMemoryCache(int timeoutSeconds) {
        this.timeoutMillis = timeoutSeconds * 1000L;
    }

    public Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry != null && timeoutMillis > 0 && System.currentTimeMillis() > (long) entry[1]) {
            entries.remove(key);
            return null;
        }
        return entry == null ? null : entry[0];
    }

    public void put(String key, Object value) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutMillis});
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
