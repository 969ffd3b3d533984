package com.tibco.pvm.im.db.system.maintenance;

/**
 * Implemented by stores that ImDbMaintenanceService cleans up on a schedule.
 */
public interface ImDbRequiresCleanup {
	/**
	 * Removes stale entries from a corresponding DB store.  The number
	 * of items deleted is returned.
	 * 
	 * @return Number of stale items deleted from store
	 */
	public int cleanup();
}
