package com.tibco.pvm.infra.util.db.block;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.util.db.IpmDbException;
import com.tibco.pvm.infra.util.db.IpmDbUtil;
import com.tibco.pvm.infra.util.db.block.error.IpmDbBlockErrorHandler;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.db.PmDbUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * Performs block execution within it's own transaction
 */
public class IpmDbBlockRunnerAtomic implements IpmDbBlockRunner {
    /**
     * The block is retried until retryCount reaches maxRetry, so the default of 2 allows at most
     * two executions.
     */
    private static final int DEFAULT_MAX_RETRY = 2;
    private static final int DEFAULT_CONN_RETRY_COUNT = 2;
    private static final int DEFAULT_CONN_RETRY_INTERVAL = 500;
    private final PmDbType dbType;
    private final DataSource dataSource;
    private final IpmDbBlockErrorHandler errorHandler;
    private int maxRetry = DEFAULT_MAX_RETRY;
    private int connRetryCount = DEFAULT_CONN_RETRY_COUNT;
    private int connRetryInterval = DEFAULT_CONN_RETRY_INTERVAL;
    private PmContext context;

    public IpmDbBlockRunnerAtomic(DataSource dataSource, IpmDbBlockErrorHandler errorHandler) {
        this.dataSource = dataSource;
        this.errorHandler = errorHandler;
        this.dbType = PmDbUtil.getDbType(this.dataSource);
   }

    /**
     * Get the DB Type that the block runner was created for
     *
     * @return Returns database that the block runner works with.
     */
    public PmDbType getDbType() {
        return dbType;
    }

    /**
     * A null argument keeps the current value, so the defaults apply until overridden. The context
     * set here is used by run(block).
     */
    public void init(PmContext context, Integer maxRetry, Integer connRetryCount, Integer connRetryInterval) {
        this.context = context;
        if (maxRetry != null)
            this.maxRetry = maxRetry;
        if (connRetryCount != null)
            this.connRetryCount = connRetryCount;
        if (connRetryInterval != null)
            this.connRetryInterval = connRetryInterval;
    }

    /**
     * Run the supplied block atomically within a transaction.
     *
     * @param block Block to run in a transaction
     */
    public <T> T run(IpmDbBlock<T> block) {
        return run(context, block);
    }

    /**
     * Run the supplied block atomically within a transaction.
     *
     * @param block Block to run in a transaction
     */
    public <T> T run(PmContext context, IpmDbBlock<T> block) {

        // Each attempt uses its own connection from the data source, with autocommit turned off
        // for that connection only.
        TxState blockState = TxState.UNINITIALIZED;
        T ret = null;
        int retryCount = 0;
        boolean retryBlock = false;
        Connection connection = null;

        do {
            boolean origAC = false;
            retryBlock = false;
            blockState = TxState.UNINITIALIZED;
            connection = null;
            try {
                connection = this.dataSource.getConnection();
                origAC = connection.getAutoCommit();
                connection.setAutoCommit(false);
                blockState = TxState.STARTED_TRANSACTION;
                ret = block.run(connection, context);
                blockState = TxState.EXECUTED_BLOCK;
                connection.commit();
                blockState = TxState.COMMITTED_TRANSACTION;
            } catch (SQLException ex) {

                // Throws NullPointerException if context is null; run(block) passes the context
                // from init, which is null until init has been called.
                Logger logger = context.getSysContext().getLogger();
                IpmDbBlockUtil.logSQLException(logger, "DbBlock: SQL Error running block", ex);

                // Rolls back before any connection check, so no partial work from the failed
                // attempt survives a retry, and a connection that aborted its transaction
                // (PostgreSQL) answers the check.
                rollbackQuietly(connection, logger);

                boolean connectionOK = false;
                try {
                    connectionOK = IpmDbUtil.isConnectionValid(connection, dbType);
                } catch (Throwable ig) {
                    /* noop */
                }

                boolean reconnected = false;
                if (!connectionOK && errorHandler.attemptReconnect()) {
                    logger.trace(String.format("DbBlock: Determining database availability, will retry connection %d times.",
                        connRetryCount));
                    reconnected = IpmDbUtil.checkDataSource(this.dataSource, dbType, connRetryCount, connRetryInterval);
                    if (reconnected) {
                        logger.trace("DbBlock: Successfully reconnected to database");
                    }
                }

                // The handler decides whether to retry from the connection state, whether a
                // reconnect succeeded and how far the block got.
                retryBlock = errorHandler.handleError(context, connectionOK, reconnected, blockState, new IpmDbException(dbType, ex));
                if (retryBlock) {
                    retryCount++;
                }
            } catch (Throwable th) {

                Logger logger = context.getSysContext().getLogger();
                logger.error("DbBlock: Error running block", th);
                rollbackQuietly(connection, logger);
                // Errors that are not SQLException are never retried. They are rethrown unchecked
                // after rollback, and the finally block still restores autocommit and closes the
                // connection.
                rethrowUnchecked(th);
            } finally {
                if (connection != null) {
                    // Restores the original autocommit before closing, so a pooled connection is
                    // returned in the mode it was handed out in.
                    try {connection.setAutoCommit(origAC);} catch (Throwable ig) {}
                    try {connection.close();} catch (Throwable ig) {}
                }
            }
            if (!retryBlock) {
                break;
            }
        } while (retryCount < maxRetry);

        // When retries run out or the handler declines, a failure returns null rather than
        // throwing. Callers cannot tell this from a block that returned null.
        return (blockState == TxState.COMMITTED_TRANSACTION) ? ret : null;
    }

    /**
     * Helper method to rethrow a throwable as an unchecked exception
     *
     * @param th Throwable main be unknown
     * @throws RuntimeException Thrown if th is a runtime exception
     * @throws Error Thrown if th is an Error
     * @throws RuntimeException Thrown if th is not a Runtime exception or Error.
     */
    private static void rethrowUnchecked(Throwable th) {
        // RuntimeException and Error are rethrown as they are; only checked throwables are
        // wrapped.
        if (th instanceof RuntimeException) {
            throw (RuntimeException)th;
        }
        if (th instanceof Error) {
            throw (Error)th;
        }
        throw new RuntimeException(th);
    }

    /**
     * Rolls back a connection, logging an error instead of throwing an exception if there is a problem.
     *
     * @param connection Connection to rollback
     * @param logger Logger to use for errors
     */
    private static void rollbackQuietly(Connection connection, Logger logger) {
        if (connection != null) {
            try { 
                connection.rollback();
                logger.trace("DbBlock: Rolled back transaction");
            } catch (Throwable rbe) {
                logger.error("DbBlock: Error Rolling back Transaction", rbe);
            }
        }
    }

}
