package com.tibco.pvm.services.paging;

/**
 * Defines paging strategy used by the underlying repository.
 * 
 */

public enum PmPagingStrategy {
	
	/**
	 * Pages out the instance after its last task has been scheduled.  This strategy can potentially
	 * result in large number of instances being managed in memory and is a good fit for systems
	 * dealing with transient or short lived processes.
	 */
	PAGE_ON_IDLE,
	
	/**
	 * Pages out instance only after it has been deleted.  Instances are retained in
	 * memory even after their execution has been completed, which 
	 * is a good fit for systems dealing with longed lived processes.
	 */
	PAGE_ON_DELETE
}
