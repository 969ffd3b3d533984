/*
 * Supplies values on an LRUCache miss; null results are not cached.
 */
package com.tibco.pvm.infra.support.cache.util;

public interface LRUObjectLoader<K,V> {
    public V loadObject(K k0);
}
