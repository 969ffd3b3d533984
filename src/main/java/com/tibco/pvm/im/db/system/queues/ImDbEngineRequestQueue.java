/*
 * Declares the engine request queue on top of ImDbRequestQueue: items are submitted and an engine
 * releases an item it holds. Each operation comes in one form that uses a caller-supplied
 * Connection and one that does not.
 */
package com.tibco.pvm.im.db.system.queues;

import java.sql.Connection;
import java.sql.SQLException;

public interface ImDbEngineRequestQueue extends ImDbRequestQueue {

   /**
    * Takes a prepared ImDbRequestItem and the status the new row starts in.
    */
   public void submit(Connection conn, int ownerModuleId, ImDbRequestItem values, short initStatus) throws SQLException;

   public void submit(int ownerModuleId, short methodCode, long groupId, long objFromId, long objToId, long nextSeqId, short priority);

   public void submit(Connection conn, int ownerModuleId, short methodCode, long groupId, long objFromId, long objToId, long nextSeqId, short priority) throws SQLException;

   public void release(Connection conn, int engineId, long itemId) throws SQLException;

   public void release(int engineId, long itemId);
}
