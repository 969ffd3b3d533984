/*
 * Caches values in two tiers: an access-ordered LinkedHashMap holds up to maxStaticSize entries,
 * and each entry pushed out of it moves into a SoftReferenceMap, from which a later get pulls it
 * back into the first tier. Every public LRUCache method takes one ReentrantLock around the single
 * map call it makes. When a loader is supplied, a key missing from both tiers is passed to
 * loader.loadObject, and a non-null result is stored.
 */
package com.tibco.pvm.infra.support.cache.util;

import com.tibco.pvm.infra.util.SoftReferenceMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A LRU-based cache
 *
 */
public class LRUCache <K,V> {
	/**
	 * The first tier is the LinkedHashMap itself and the second is m_softMap; get, remove,
	 * containsKey and clear consult both tiers so that callers see one map.
	 */
	private static class LRUMap<K,V> extends LinkedHashMap<K,V> {
	    private static final long serialVersionUID = 1L;
		private final SoftReferenceMap<K,V> m_softMap = new SoftReferenceMap<K,V>();
	    private final int m_maxHardRefs;
	    
		static final int  DEFAULT_INITIAL_CAPACITY = 16;
		static final float DEFAULT_LOAD_FACTOR = 0.75f;
		
		/**
		 * With accessOrder true, every get or put moves the entry to the tail, so the head is
		 * always the least recently used entry, and removeEldestEntry picks that one.
		 */
		private LRUMap(int maxHardRefs) {
			// Access order is set to true in the constructor.
	        super(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, true /* accessOrder */);
	        m_maxHardRefs = maxHardRefs;
	    }
		
	    public int getMaxHardRefs() { return m_maxHardRefs; }

		@Override
        public V get(Object key) {
            V value = super.get(key);
            if (value == null) {
                // The value is taken out of the soft tier rather than copied, so a promoted key
                // lives in only one tier.
                value = m_softMap.remove(key);
                // Re-inserting can itself evict the current head into the soft tier through
                // removeEldestEntry.
                if (value != null) {
                    // This will move it to the end of the Map, i.e. less LRU.
                    put((K)key, value);
                }
            }
            return value;
        }

        @Override
        public V remove(Object key) {
            V value = super.remove(key);
            if (value == null) {
                value = m_softMap.remove(key);
            }
            return value;
        }

		@Override
        public boolean containsKey(Object key) {
            // A key found only in the soft tier counts as present, but this check does not promote
            // it.
            return super.containsKey(key) || m_softMap.containsKey(key);
        }

        @Override
        public void clear() {
            super.clear();
            m_softMap.clear();
        }

        public SoftReferenceMap getSoftMap(){
	        return m_softMap;
	    }
	    
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            boolean offLoad = size() > m_maxHardRefs;
            if (offLoad) {
                m_softMap.put(eldest.getKey(), eldest.getValue());
            }
            return offLoad;
        }
	}
	
	/**
	 * Declared as Map but always an LRUMap, so every call below goes through the two-tier
	 * overrides.
	 */
	final Map<K,V> map;
	final LRUObjectLoader<K,V> loader;
	final int maxStaticSize;
	
	/**
	 * A non-fair lock; get holds it while the loader runs, so a slow load blocks every other cache
	 * call.
	 */
	private final Lock lock;
	
	public static final int DEFAULT_MAX_STATIC_SIZE = 100;
	
	public LRUCache() {
		this(null, DEFAULT_MAX_STATIC_SIZE);
	}

	/**
	 * LRUCache with no object loader and given maxStaticSize
	 * @param maxStaticSize
	 */
	public LRUCache(int maxStaticSize) {
		this(null, maxStaticSize);
	}
	
	/**
	 * LRUCache with an object loader and given maxStaticSize
	 * @param loader loader to fetch objects added via get
	 */
	public LRUCache(LRUObjectLoader<K,V> loader, int maxStaticSize) {
		this.loader = loader;
		this.maxStaticSize = maxStaticSize;
		this.map = new LRUMap<K,V>(maxStaticSize);
		this.lock = new ReentrantLock(false);
	}
	
	@SuppressWarnings("unchecked")
    public V put(K key, V val) {
        lock.lock();
		try {
            return map.put(key, val);
        } finally {
        	lock.unlock();
        }
	}
	
	@SuppressWarnings("unchecked")
	public V get(Object k0) {
        lock.lock();
		try {
            // A stored null cannot be told apart from a missing key, so both fall through to the
            // loader.
            Object v = map.get(k0);
            if (v == null && loader != null)
                v = getOrLoad((K)k0);
            
			return (V)v;
        } finally {
        	lock.unlock();
        }
	}
	
	/**
	 * Called only while the lock is held; a null from the loader is not stored, so the next get
	 * for that key calls the loader again.
	 */
	private V getOrLoad(K k0) {
	    V v = map.get(k0);
	    if (v == null) {
	        v = loader.loadObject(k0);
	        if (v != null)
	            map.put(k0,v);
	    }
	    return v;
    }

    public boolean containsKey(Object k0) {
        lock.lock();
		try {
            return map.containsKey(k0);
        } finally {
        	lock.unlock();
        }
	}
	
	@SuppressWarnings("unchecked")
    public V remove(Object k0) {
	    lock.lock();
		try {
            return (V)map.remove(k0);
        } finally {
            lock.unlock();
        }
	}
	
	public void clear() {
	    lock.lock();
		try {
            map.clear();
        } finally {
            lock.unlock();
        }
	}	 
}
