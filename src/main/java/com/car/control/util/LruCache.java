package com.car.control.util;

/**
 * A cache of at most maxEntries values that hands each evicted value to its listener.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {
    public interface EvictionListener {
        void onEvicted(Object evicted);
    }

    private EvictionListener listener;

    /**
     * sizeOf is not overridden, so each entry counts as 1 and maxEntries is an entry count.
     */
    public LruCache(int maxEntries) {
        super(maxEntries);
    }

    public V getEntry(K key) {
        return get(key);
    }

    public V putEntry(K key, V value) {
        return put(key, value);
    }

    public void setEvictionListener(EvictionListener l) {
        listener = l;
    }

    @Override
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
        // Only removals made to free space reach the listener. Explicit removes and replacements
        // by put do not.
        if (evicted && listener != null) {
            listener.onEvicted(oldValue);
        }
    }
}
