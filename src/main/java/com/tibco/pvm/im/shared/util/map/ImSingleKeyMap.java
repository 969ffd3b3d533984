/*
 * Keeps an in-memory HashMap in step with a backing store and records which keys were added,
 * changed or removed since the last load or save. reload and update fill the map through the
 * store's populateMap and keep the version it returns, put and remove adjust the three key lists
 * and set dirty, and save passes the map and lists to updateStore before clearing them. With a
 * null store the lists are null and only the map is used, and every list access sits behind a
 * store check.
 */
package com.tibco.pvm.im.shared.util.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Single-key map with change tracking for a store; one exclusive lock guards every method.
 */
public class ImSingleKeyMap<K,V> {

    private final ImSKMapStore<K,V> store;
    private final Map<K,V> map;
    private final List<K> addedKeys, updatedKeys, removedKeys;
    private final Lock lock;
    /**
     * Starts at -1, so a first reload with any other version number loads from the store.
     */
    private long version = -1;
    private boolean dirty;
    /**
     * May be null; when set, put uses it instead of equals to decide whether an overwrite counts
     * as an update.
     */
    private Comparator<V> valueComparator;

    public ImSingleKeyMap(ImSKMapStore<K,V> store) {
        this(store, null);
    }

    public ImSingleKeyMap(ImSKMapStore<K,V> store, Comparator<V> valueComparator) {
        map = new HashMap<K,V>();
        this.store = store;
        this.valueComparator = valueComparator;
        if (store != null) {
            addedKeys = new ArrayList<K>();
            updatedKeys = new ArrayList<K>();
            removedKeys = new ArrayList<K>();
        } else {
            addedKeys = null;
            updatedKeys = null;
            removedKeys = null;
        }
        // A non-fair lock; reads take it as well, so two gets also wait for each other.
        lock = new ReentrantLock(false);
    }

    /**
     * A new comparator affects only later puts; updates already recorded stay in the list.
     */
    public void setComparator(Comparator<V> valueComparator) {
        this.valueComparator = valueComparator;
    }

    public void reload(long version) {
        lock.lock();
        try {
            // Skips reloading when the version matches, and clears dirty only on a reload, keeping
            // pending changes otherwise.
            if ( store != null && version != this.version) {
                map.clear();
                addedKeys.clear();
                updatedKeys.clear();
                removedKeys.clear();
                this.version = store.populateMap(map);
                dirty = false;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return true if the store's version changed
     */
    public boolean update() {
        lock.lock();
        try {
            // Unlike reload, this always repopulates and drops every pending change, whatever the
            // version.
            if ( store != null) {
                map.clear();
                addedKeys.clear();
                updatedKeys.clear();
                removedKeys.clear();
                dirty = false;
                long previous = version;
                version = store.populateMap(map);
                // For example, a version of 5 and a store that returns 5 gives false, while a
                // return of 6 gives true.
                return previous != version;
            } else {
                // Without a store there is nothing to load, so the method falls through and
                // returns false.
                dirty = false;
            }
        } catch (Throwable e) {
            // The map was cleared before the store failed, so the failure goes to the caller.
            throw e;
        } finally {
            lock.unlock();
        }
        return false;
    }

    public boolean save() {
        lock.lock();
        try {
            // Returns false without calling the store when nothing changed since the last load or
            // save.
            if ( !dirty || store == null) {
                return false;
            }
            // The returned version becomes current, so a later reload with that same version is
            // skipped.
            version = store.updateStore(map, addedKeys, updatedKeys, removedKeys);
            addedKeys.clear();
            updatedKeys.clear();
            removedKeys.clear();
            dirty = false;
            return true;
        } finally {
            lock.unlock();
        }
    }

    public V put(K key, V value) {
        lock.lock();
        try {
            V old = map.put(key, value);
            if ( store != null) {
                // A null old value means either no entry or a stored null, and both are recorded
                // as adds.
                if (old == null) {
                    addedKeys.add(key);
                    dirty = true;
                } else if (!addedKeys.contains(key)) {
                    // An overwrite is recorded as an update only if the value really differs, by
                    // the comparator when one is set, otherwise by equals.
                    if (valueComparator == null) {
                        if (!old.equals(value)) {
                            updatedKeys.add(key);
                            dirty = true;
                        }
                    } else {
                        if (valueComparator.compare(old, value) != 0) {
                            updatedKeys.add(key);
                            dirty = true;
                        }
                    }
                }
            }
            return old;
        } finally {
            lock.unlock();
        }
    }

    public V get(K key) {
        lock.lock();
        try {
            return map.get(key);
        } finally {
            lock.unlock();
        }
    }

    public Collection<V> values() {
        lock.lock();
        try {
            // Returns the live view, so reads through it happen outside the lock; callers remove
            // entries through its iterator.
            return map.values();
        } finally {
            lock.unlock();
        }
    }

    public Set<K> keySet() {
        lock.lock();
        try {
            // Returns a copy taken under the lock.
            return new HashSet<K>(map.keySet());
        } finally {
            lock.unlock();
        }
    }

    public V remove(K key) {
        lock.lock();
        try {
            // A null result means nothing was stored or the value was null, and then no change is
            // recorded.
            V value = map.remove(key);
            if ( store != null && value != null) {
                // A key added since the last save is simply dropped, so the store never sees it; a
                // key updated since then is moved to the removed list, so only the removal is
                // sent.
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
            lock.unlock();
        }
    }
}
