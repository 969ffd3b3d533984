package com.tibco.pvm.im.db.tools.util;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Block containing logic to be run in a callback after a database connection has been obtained.
 */
public interface DbBlock<T> {

    /**
     * This method is executed with a valid {@link java.sql.Connection} parameter.
     *
     * @param con database connection that can be used to prepare SQL statements,
     * set auto-commit, commit and roll-back.
     * @return a result of type T
     * @throws SQLException if a database access error occurs, or this method is called on a closed connection
     */
    T run(Connection con) throws SQLException;
}
