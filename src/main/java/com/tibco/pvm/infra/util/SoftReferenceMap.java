/*
 * A Map that holds its values through soft references, so the garbage collector may reclaim a
 * value while its key stays mapped. Each SoftRef remembers its key and is registered with one
 * shared reference queue. Once a value is cleared, its ref is enqueued, and most operations first
 * call purgeQueue to drop such entries from the backing HashMap. Between clearing and the next
 * purge, get may return null for a key that containsKey still reports.
 */
package com.tibco.pvm.infra.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SoftReferenceMap<K, V> implements Map<K, V> {
    /**
     * Receives each SoftRef after the collector clears its value, which is how purgeQueue learns
     * which keys are stale.
     */
    private final ReferenceQueue<SoftRef<V>> queue = new ReferenceQueue<SoftRef<V>>();
    private final Map<K, SoftRef<V>> map;

    public SoftReferenceMap() {
        this.map = new HashMap<K, SoftRef<V>>();
    }

    public SoftReferenceMap(int initialCapacity, float loadFactor) {
        this.map = new HashMap<K, SoftRef<V>>(initialCapacity, loadFactor);
    }

    @Override
    public V put(K key, V value) {
        if (key == null) {
            throw new NullPointerException("key cannot be null");
        }
        if (value == null) {
            throw new NullPointerException("value cannot be null");
        }
        purgeQueue();
        // Returns the previous value, or null if there was none or it had already been collected.
        SoftRef mapVal = map.put(key, new SoftRef<V>(key, value, queue));
        return mapVal == null ? null : (V) mapVal.get();
    }

    @Override
    public V get(Object key) {
        if (key == null) {
            return null;
        }
        purgeQueue();
        SoftRef ref = this.map.get(key);
        Object value = null;
        if (ref != null) {
            value = ref.get();
        }
        return (V) value;
    }

    @Override
    public V remove(Object key) {
        if (key == null) {
            return null;
        }
        purgeQueue();
        SoftRef mapVal = map.remove(key);
        Object value = null;
        if (mapVal != null) {
            value = mapVal.get();
        }
        return (V) value;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        purgeQueue();
        for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
            map.put(entry.getKey(),
                    new SoftRef<V>(entry.getKey(), entry.getValue(), queue));
        }
    }

    @Override
    public void clear() {
        purgeQueue();
        map.clear();
    }

    @Override
    public Set<K> keySet() {
        purgeQueue();
        return map.keySet();
    }

    /**
     * Unsupported; callers iterate keySet and call get, checking each result for null.
     */
    @Override
    public Collection<V> values() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsKey(Object key) {
        purgeQueue();
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        if (value == null) {
            return false;
        }
        purgeQueue();
        for (Entry<K, SoftRef<V>> entry : map.entrySet()) {
            if (value.equals(entry.getValue().get())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int size() {
        purgeQueue();
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        purgeQueue();
        return map.isEmpty();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        throw new UnsupportedOperationException();
    }

    /**
     * Drains every ref enqueued so far; each is removed only if it is still the current mapping
     * for its key.
     */
    private void purgeQueue() {
        SoftRef ref = (SoftRef) queue.poll();
        while (ref != null) {
            // The identity check protects newer mappings: after put(k, a) then put(k, b), a's ref
            // enqueued later finds b's ref under k and leaves it in place.
            if (map.get(ref.getKey()) == ref) {
                map.remove(ref.getKey());
            }
            ref = (SoftRef) queue.poll();
        }
    }

    /**
     * Keeps the key beside the soft value so a cleared reference can be traced back to its map
     * entry.
     */
    private static class SoftRef<V> extends SoftReference<V> {
        private final Object key;

        private SoftRef(Object key, V value, ReferenceQueue refQueue) {
            super(value, refQueue);
            this.key = key;
        }

        public Object getKey() {
            return key;
        }
    }
}
