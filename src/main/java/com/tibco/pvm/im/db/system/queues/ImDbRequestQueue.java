/*
 * Declares a queue whose rows one engine can claim in bulk and then dispose of, inheriting cleanup
 * of disposed rows.
 */
package com.tibco.pvm.im.db.system.queues;

import com.tibco.pvm.im.db.system.maintenance.ImDbRequiresCleanup;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * A database backed queue to handle requests
 */
public interface ImDbRequestQueue extends ImDbRequiresCleanup
{
    List<ImDbRequestItem> bulkPeekAndLock(int engineId);

    void dispose(Connection connection, long requestId) throws SQLException;
}
