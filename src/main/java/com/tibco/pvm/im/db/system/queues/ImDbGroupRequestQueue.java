/*
 * Group-level queue contract adding bulk submission of items, resubmission by group id, and
 * releasing an owner module's requests with a new priority.
 */
package com.tibco.pvm.im.db.system.queues;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface ImDbGroupRequestQueue extends ImDbRequestQueue {
	
	public void submit(Connection conn, List<ImDbRequestItem> requestItems) throws SQLException;
	
	public void resubmit(Connection conn, int groupId) throws SQLException;
	
	public void releaseWithNewPriority(long ownerModuleId, short priority);
	
}
