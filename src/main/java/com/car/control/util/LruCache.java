package com.car.control.util;

/**
 * A cache of at most maxEntries values that hands each evicted value to its listener.
 * a(key) gets, a(key, value) puts, a(listener) sets the eviction listener.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {
    public interface b {
        void a(Object evicted);
    }

    private b listener;

    public LruCache(int maxEntries) {
        super(maxEntries);
    }

    public V a(K key) {
        return get(key);
    }

    public V a(K key, V value) {
        return put(key, value);
    }

    public void a(b l) {
        listener = l;
    }

    @Override
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
        if (evicted && listener != null) {
            listener.a(oldValue);
        }
    }
}
