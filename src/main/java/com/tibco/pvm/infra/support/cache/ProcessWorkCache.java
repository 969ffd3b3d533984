package com.tibco.pvm.infra.support.cache;

import com.tibco.pvm.infra.util.ProcessWork;

/**
 * Holds references to the ProcessWork instances that are outstanding, keyed by id.
 */
public interface ProcessWorkCache {

	/**
	 * Stores the ProcessWork under the id unless one is already present.
	 */
	void putWork(long id, ProcessWork context);
	
	/**
	 * Get the ProcessWork associated with the id.
	 */
	ProcessWork getWork(long id);
	
	/**
	 * Removes and returns the ProcessWork associated with the id.
	 */
	ProcessWork removeWork(long id);
}
