package com.tibco.pvm.im.db.util.jdbc;

import com.tibco.pvm.api.session.PmContext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This interface is for implementing generic block of
 * code that can be run within a transaction.
 * @param <T> The type of the object returned by the block of code.
 */
public interface ImDbJdbcRunnable<T> {

    /**
     * Runs the code of this <code>ImDbJdbcRunnable</code> instance
     * within a db transaction having as connection the one passed in parameter.
     * This method is expected to throw <code>SQLExceptions</code> when it fails.
     * The implementation is responsible for closing any JDBC
     * resources it opens (result sets, statements, ...etc).
     *
     * @param c       The JDBC connection to use.
     * @param context The context in which the block is run.
     * @return A <code>T</code> instance.
     * @throws java.sql.SQLException
     */
    T run(Connection c, PmContext context) throws SQLException;

}
