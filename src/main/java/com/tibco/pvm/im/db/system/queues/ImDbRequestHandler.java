/*
 * Declares a single callback that handles one request item using the given context and connection.
 */
package com.tibco.pvm.im.db.system.queues;

import com.tibco.pvm.api.session.PmContext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Request handler
 */
public interface ImDbRequestHandler
{
    void handleRequest(PmContext context, Connection connection, ImDbRequestItem item) throws SQLException;
}
