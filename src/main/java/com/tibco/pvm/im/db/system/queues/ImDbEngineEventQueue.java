/*
 * Declares the engine event queue: an engine claims a batch of its pending items with
 * bulkPeekAndLock, changes an item's status with updateStatus or disposeItem, and producers add
 * items with submit. Cleanup comes from ImDbRequiresCleanup.
 */
package com.tibco.pvm.im.db.system.queues;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.api.resource.ImEventQueueDO;
import com.tibco.pvm.im.db.system.maintenance.ImDbRequiresCleanup;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface ImDbEngineEventQueue extends ImDbRequiresCleanup {

   /**
    * Runs on the caller's connection, so the caller owns the transaction that keeps the claimed
    * rows locked.
    */
   public List<ImEventQueueDO> bulkPeekAndLock(Connection conn, PmContext context, int engineId, int batchSize) throws SQLException;

   public void disposeItem(long id) throws SQLException;

   public void updateStatus(Connection conn, long id, short status) throws SQLException;

   public void submit(long resourceId, int engineId, long targetId, short targetSpaceId, int eventCode, String className, int methodCode, Object args);
   
}
