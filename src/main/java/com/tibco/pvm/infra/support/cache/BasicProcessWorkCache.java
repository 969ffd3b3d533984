/*
 * Keeps outstanding ProcessWork objects in a HashMap keyed by id. Every read and write is guarded
 * by one private lock object, so concurrent callers never touch the unsynchronized map directly.
 */
package com.tibco.pvm.infra.support.cache;

import com.tibco.pvm.infra.util.ProcessWork;

import java.util.HashMap;
import java.util.Map;

public class BasicProcessWorkCache implements ProcessWorkCache {
	private final Map<Long, ProcessWork> works;
	private final Object lock = new Object();
	
	public BasicProcessWorkCache() {
		works = new HashMap<Long, ProcessWork>();
	}

	public void putWork(long id, ProcessWork context) {
		synchronized (lock) {
			// The first put wins: a later put for an id already present is ignored and does not
			// replace the stored work.
			if(!works.containsKey(id)) {
				works.put(id, context);
			}
		}
	}

	/**
	 * Returns null when no work is stored for the id.
	 */
	public ProcessWork getWork(long id) {
		ProcessWork work = null;
		final ProcessWork workInCache;
		synchronized (lock) {
			workInCache = this.works.get(id);
			if(workInCache!=null) {
				work = workInCache;
			}
		}
		return work;
	}

	public ProcessWork removeWork(long id) {
		ProcessWork work = null;
		synchronized (lock) {
			// Returns null if nothing was stored under the id.
			work = this.works.remove(id);
		}
		return work;
	}

}
