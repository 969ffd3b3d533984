/*
 * Keeps values under a primary and a secondary key in nested HashMaps guarded by one read-write
 * lock. When a store is given, it records which keys were added, updated or removed since the last
 * load or save. reload replaces the contents from the store only when the requested version
 * differs, and save hands the map and the three key lists to the store, then clears the lists.
 * Removing a whole primary key is recorded as a Key whose secondary is null. Without a store the
 * map lives only in memory and no changes are tracked.
 */
package com.tibco.pvm.im.shared.util.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ImMultiKeyMap<KP,KS,V> {

    private final ImMKMapStore<KP,KS,V> store;
    private final Map<KP,Map<KS,V>> map;
    /**
     * Changes pending since the last reload or save; these lists are non-null only when a store
     * exists and hold Key instances compared by primary and secondary.
     */
    private final List<Key<KP,KS>> addedKeys, updatedKeys, removedKeys;
    private final Lock readLock, writeLock;
    /**
     * Set by every tracked change and cleared by save or by a reload that actually runs; save does
     * nothing while it is false.
     */
    private boolean dirty;
    /**
     * Version of the store data last loaded or written; starting at -1 means the first reload runs
     * unless -1 itself is requested.
     */
    private long version = -1;

    public ImMultiKeyMap(ImMKMapStore<KP,KS,V> store) {
        map = new HashMap<KP,Map<KS,V>>();
        this.store = store;
        if (store != null) {
            addedKeys = new ArrayList<Key<KP,KS>>();
            updatedKeys = new ArrayList<Key<KP,KS>>();
            removedKeys = new ArrayList<Key<KP,KS>>();
        } else {
            addedKeys = null;
            updatedKeys = null;
            removedKeys = null;
        }

        ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();
    }

    public void reload(int version) {
        writeLock.lock();
        try {
            // Reloads only when the requested version differs from the loaded one, and clears
            // dirty only then, so unsaved changes are kept when nothing is reloaded.
            if (store != null && version != this.version) {
                map.clear();
                addedKeys.clear();
                updatedKeys.clear();
                removedKeys.clear();
                // The version the store returns is kept, so a later reload with the same number is
                // skipped.
                this.version = store.populateMap(map);
                dirty = false;
            }
        } finally {
            writeLock.unlock();
        }
    }

    public boolean save() {
        writeLock.lock();
        try {
            if (!dirty) {
                return false;
            }
            // The map and the live key lists go to the store and are cleared once it returns, so
            // the store must not hold on to the lists.
            version = store.updateStore(map, addedKeys, updatedKeys, removedKeys);
            addedKeys.clear();
            updatedKeys.clear();
            removedKeys.clear();
            dirty = false;
            return true;
        } finally {
            writeLock.unlock();
        }
    }

    public V put(KP primaryKey, KS secondaryKey, V value) {
        // Mutations take the exclusive write lock, so only one writer changes the HashMaps and key
        // lists at a time.
        writeLock.lock();
        try {
            Map<KS,V> innerMap = map.get(primaryKey);
            if (innerMap == null) {
                innerMap = new HashMap<KS,V>();
                map.put(primaryKey, innerMap);
            }
            V oldValue = innerMap.put(secondaryKey, value);
            if (store != null) {
                Key<KP,KS> key = new Key<KP,KS>(primaryKey, secondaryKey);
                // A null previous value counts as a new key; replacing the value of a key still
                // pending as added keeps it as a single add and records no update.
                if (oldValue == null) {
                    addedKeys.add(key);
                } else if (!addedKeys.contains(key)) {
                    updatedKeys.add(key);
                }
                dirty = true;
            }
            return oldValue;
        } finally {
            writeLock.unlock();
        }
    }

    public Collection<V> get(KP primaryKey) {
        readLock.lock();
        try {
            Map<KS,V> innerMap = map.get(primaryKey);
            if (innerMap == null) {
                return Collections.emptyList();
            }
            // Returns a copy of the inner values taken under the lock.
            return new ArrayList<V>(innerMap.values());
        } finally {
            readLock.unlock();
        }
    }

    public V get(KP primaryKey, KS secondaryKey) {
        readLock.lock();
        try {
            Map<KS,V> innerMap = map.get(primaryKey);
            if (innerMap == null) {
                return null;
            }
            return innerMap.get(secondaryKey);
        } finally {
            readLock.unlock();
        }
    }

    public Collection<V> remove(KP primaryKey) {
        writeLock.lock();
        try {
            Map<KS,V> innerMap = map.remove(primaryKey);
            if (innerMap == null) {
                return Collections.emptyList();
            }
            Collection<V> value = innerMap.values();
            // An empty inner map, which can remain after its secondaries were removed one by one,
            // records nothing. Otherwise the pending entries for this primary are dropped from all
            // three lists and replaced by a single whole-primary removal Key.
            if (store != null && value != null && !value.isEmpty()) {
                removeByPrimary(primaryKey, addedKeys);
                removeByPrimary(primaryKey, updatedKeys);
                removeByPrimary(primaryKey, removedKeys);
                removedKeys.add(new Key<KP,KS>(primaryKey, null));
                dirty = true;
            }
            // The returned collection is the values view of the detached inner map, not a copy.
            return value;
        } finally {
            writeLock.unlock();
        }
    }

    public V remove(KP primaryKey, KS secondaryKey) {
        writeLock.lock();
        try {
            Map<KS,V> innerMap = map.get(primaryKey);
            if (innerMap == null) {
                return null;
            }
            V value = innerMap.remove(secondaryKey);
            if (store != null && value != null) {
                Key<KP,KS> key = new Key<KP,KS>(primaryKey, secondaryKey);
                // A key still pending as added was never written to the store, so it is simply
                // forgotten; an updated key is moved to the removed list; any other key is
                // recorded as removed directly.
                if (addedKeys.contains(key)) {
                    addedKeys.remove(key);
                } else if (updatedKeys.contains(key)) {
                    updatedKeys.remove(key);
                    removedKeys.add(key);
                } else {
                    removedKeys.add(key);
                }
                dirty = true;
            }
            return value;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Removes, in place through the iterator, every key in list whose primary equals the given
     * one, whatever its secondary.
     */
    private void removeByPrimary(KP primary, List<Key<KP,KS>> list) {
        for (Iterator<Key<KP,KS>> iter = list.iterator(); iter.hasNext();) {
            Key<KP,KS> key = iter.next();
            if (primary.equals(key.primary)) {
                iter.remove();
            }
        }
    }

    /**
     * Identifies one change for the store: a primary plus a secondary, or a primary alone with a
     * null secondary for a whole-primary removal.
     */
    public static class Key<KP,KS> {
        public final KP primary;
        public final KS secondary;

        Key(KP primary, KS secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        /**
         * Adds the secondary's hash only when one is present, which stays consistent with equals
         * treating two null secondaries as equal.
         */
        public int hashCode() {
            int hashCode = primary.hashCode();
            if (secondary != null) {
                hashCode += secondary.hashCode();
            }
            return hashCode;
        }

        public boolean equals(Object other) {
            if (!(other instanceof Key)) {
                return false;
            }
            Key<KP,KS> key = (Key<KP,KS>)other;
            if (!primary.equals(key.primary)) {
                return false;
            }
            if (!equalsNullSafe(secondary, key.secondary)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Two nulls are equal, exactly one null is unequal, and otherwise a.equals(b) decides.
     */
    private static boolean equalsNullSafe(Object a, Object b) {
        if (a == null) {
            if (b == null) {
                return true;
            } else {
                return false;
            }
        } else if (b == null) {
            return false;
        }
        return a.equals(b);
    }
}
