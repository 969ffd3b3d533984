package com.tibco.pvm.im.shared.util.map;

import java.util.List;
import java.util.Map;

/**
 * Backing store for ImSingleKeyMap.
 */
public interface ImSKMapStore<K,V> {
    /**
     * Fills the given map and returns the store's version.
     */
    long populateMap(Map<K,V> map);

    /**
     * Writes the pending changes to the store and returns the store's new version.
     */
    long updateStore(Map<K,V> map, List<K> addedKeys, List<K> updatedKeys, List<K> removedKeys);
}
