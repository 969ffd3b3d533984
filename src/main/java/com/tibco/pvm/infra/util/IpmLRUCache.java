package com.tibco.pvm.infra.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LRU (Least Recently Used) cache with a size limit.
 * 
 */
public class IpmLRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 0x1L;

	private static final int initialCapacity = 16;
	private static final float loadFactor = 0.75f;

	// max entries in cache
	private final int m_cacheSize;

	/**
	 * @param cacheSize
	 *            number of entries in cache
	 */
	public IpmLRUCache(int cacheSize) {
		// true for access-order = LRU
		super(Math.max((int) (cacheSize / loadFactor) + 1, initialCapacity),
				loadFactor, true);
		m_cacheSize = cacheSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Drops the eldest entry once size exceeds the limit, so at most cacheSize entries stay
		// after each put.
		if (size() > m_cacheSize) {
			return true;
		}
		return false;
	}
}
