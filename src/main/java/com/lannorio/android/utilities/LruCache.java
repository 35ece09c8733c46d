package com.lannorio.android.utilities;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache holding strong references to a limited number of values, like android.util.LruCache,
 * but with its map and counters open to subclasses (which may add their own look-ups under the
 * same lock: synchronized on the cache). Each access moves a value to the head of the queue; when
 * a value is added to a full cache, the values at the end of the queue are evicted.
 */
public class LruCache<K, V> {
    protected final LinkedHashMap<K, V> map;

    /**
     * Size of this cache in the units of sizeOf. Not necessarily the number of elements.
     */
    protected int size;
    protected int maxSize;

    protected int putCount;
    protected int createCount;
    protected int evictionCount;
    protected int hitCount;
    protected int missCount;

    /**
     * @param maxSize for caches that do not override sizeOf, the maximum number of entries.
     */
    public LruCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
        this.map = new LinkedHashMap<K, V>(0, 0.75f, true);
    }

    /**
     * Returns the value for key if it exists in the cache or can be created by create. A returned
     * value is moved to the head of the queue. Returns null if it is not cached and cannot be
     * created.
     */
    public final V get(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        V mapValue;
        synchronized (this) {
            mapValue = map.get(key);
            if (mapValue != null) {
                hitCount++;
                return mapValue;
            }
            missCount++;
        }

        // create runs without the lock, so the map may have changed meanwhile: a value put by
        // another thread wins over the created one.
        V createdValue = create(key);
        if (createdValue == null) {
            return null;
        }

        synchronized (this) {
            createCount++;
            mapValue = map.put(key, createdValue);

            if (mapValue != null) {
                map.put(key, mapValue);
            } else {
                size += safeSizeOf(key, createdValue);
            }
        }

        if (mapValue != null) {
            entryRemoved(false, key, createdValue, mapValue);
            return mapValue;
        } else {
            trimToSize(maxSize);
            return createdValue;
        }
    }

    /**
     * Caches value for key at the head of the queue.
     *
     * @return the previous value mapped by key.
     */
    public final V put(K key, V value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }

        V previous;
        synchronized (this) {
            putCount++;
            size += safeSizeOf(key, value);
            previous = map.put(key, value);
            if (previous != null) {
                size -= safeSizeOf(key, previous);
            }
        }

        if (previous != null) {
            entryRemoved(false, key, previous, value);
        }

        trimToSize(maxSize);
        return previous;
    }

    /**
     * Removes the eldest entries until the total of remaining entries is at or below maxSize.
     *
     * @param maxSize the maximum size of the cache before returning. May be -1 to evict even
     *                0-sized elements.
     */
    public void trimToSize(int maxSize) {
        while (true) {
            K key;
            V value;
            synchronized (this) {
                if (size < 0 || (map.isEmpty() && size != 0)) {
                    throw new IllegalStateException(getClass().getName()
                            + ".sizeOf() is reporting inconsistent results!");
                }

                if (size <= maxSize || map.isEmpty()) {
                    break;
                }

                Iterator<Map.Entry<K, V>> eldest = map.entrySet().iterator();
                Map.Entry<K, V> toEvict = eldest.next();
                key = toEvict.getKey();
                value = toEvict.getValue();
                eldest.remove();
                size -= safeSizeOf(key, value);
                evictionCount++;
            }

            entryRemoved(true, key, value, null);
        }
    }

    /**
     * Called for entries that have been evicted or removed (evicted is true when space was
     * needed), or replaced by a put or by a value created in get (newValue is then set). Called
     * without the lock. Does nothing by default.
     */
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
    }

    /**
     * Called after a cache miss to compute a value for the key. Returns null by default: nothing
     * is created.
     */
    protected V create(K key) {
        return null;
    }

    protected int safeSizeOf(K key, V value) {
        int result = sizeOf(key, value);
        if (result < 0) {
            throw new IllegalStateException("Negative size: " + key + "=" + value);
        }
        return result;
    }

    /**
     * Returns the size of the entry in user-defined units. The default is 1, so that size is the
     * number of entries and maxSize the maximum number of entries.
     */
    protected int sizeOf(K key, V value) {
        return 1;
    }

    /**
     * Clears the cache, calling entryRemoved on each removed entry.
     */
    public final void evictAll() {
        trimToSize(-1);
    }
}
