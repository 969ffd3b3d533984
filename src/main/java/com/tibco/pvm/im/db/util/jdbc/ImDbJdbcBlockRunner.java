package com.tibco.pvm.im.db.util.jdbc;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.util.PmDbType;

/**
 * Runs JDBC blocks inside a transaction and exposes the database type, so callers can build
 * vendor-specific SQL.
 */
public interface ImDbJdbcBlockRunner {

    /**
     * Runs the <code>runnable</code> block of code within a transaction.
     * Errors are passed to the error handler, which may retry the block
     * or suspend the underlying engine.
     *
     * @param context  The context in which this <code>runnable</code> instance is run.
     * @param runnable Must not be <code>null</code>.
     * @return A <code>T</code> instance, or <code>null</code> if the transaction was not committed.
     */
    <T> T run(PmContext context, ImDbJdbcRunnable<T> runnable);

    PmDbType getDbType();

}
