/*
 * Local cache that evicts the least recently used entry once a size limit is passed and wraps each
 * value in an ExpiringObject, so get discards entries older than the timeout. Both put and get
 * lock on the same map, because the map is not thread-safe and an access-ordered read reorders it.
 */
package com.talrinor.dubbo.cache;

import com.alibaba.dubbo.cache.Cache;
import com.alibaba.dubbo.common.URL;
import com.talrinor.commons.util.ExpiringObject;
import com.talrinor.commons.util.Logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 基于LRU算法和超时机制的本地缓存
 */
public class LruExpiringCache implements Cache {

    private static final Logger LOGGER = new Logger();

    /**
     * Default lifetime of one minute (60,000 ms), used when the URL has no cache.timeout.
     */
    private static final int DEFAULT_CACHE_TIMEOUT = 1 * 60 * 1000;

    private static final int MAX_CACHE_ELEMENTS = 100000;

    private final Map<Object, ExpiringObject> store;

    private final long timeout;

    public LruExpiringCache(URL url) {
        int max = url.getParameter("cache.size", MAX_CACHE_ELEMENTS);
        timeout = url.getParameter("cache.timeout", DEFAULT_CACHE_TIMEOUT);
        // The third argument true makes iteration follow access order, so each get moves its entry
        // to the tail and the head is the least recently used.
        store = new LinkedHashMap<Object, ExpiringObject>(16, 0.75f, true) {
            private static final long serialVersionUID = -3834209229668463829L;

            protected boolean removeEldestEntry(Map.Entry<Object, ExpiringObject> eldest) {
                // Returning true drops the head after a put, clamping cache.size to at most
                // 100000; for example cache.size=200000 still keeps only 100000 entries.
                return size() > Math.min(max, MAX_CACHE_ELEMENTS);    // Limit the number of cache elements
            }
        };
        LOGGER.debug("init LruExpiringCache with timeout:", timeout, "ms, max elements with ", max);
    }

    @SuppressWarnings("unchecked")
    public void put(Object key, Object value) {
        final long start = System.nanoTime();
        // Null values are never stored, so a null from get always means absent or expired.
        if (value == null) {
            return;
        }
        // The expiry window starts at put time; putting the same key again replaces the wrapper
        // and restarts it.
        ExpiringObject<Object> expiringValue = new ExpiringObject<Object>(value, timeout, TimeUnit.MILLISECONDS);
        synchronized (store) {
            store.put(key, expiringValue);
        }
        Logger.timeSpentNan("LruExpiringCache.put()", start, 1000000);
    }

    public Object get(Object key) {
        final long start = System.nanoTime();
        if (key == null) {
            return null;
        }
        // Locks even for reads, because an access-ordered get modifies the entry links.
        synchronized (store) {
            ExpiringObject value = store.get(key);
            Logger.timeSpentNan("LruExpiringCache.get()", start, 1000000);
            if (value == null) {
                return null;
            }
            if (!value.isExpired()) {
                return value.getValue();
            }
            // Expired entries are removed lazily, only when they are read.
            store.remove(key);
            return null;
        }
    }

}
