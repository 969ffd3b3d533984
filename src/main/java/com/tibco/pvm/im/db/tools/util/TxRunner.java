/*
 * Runs a DbBlock inside one transaction on a shared connection. Auto-commit is switched off for
 * the block, a commit follows if the block succeeds, and any failure leads to a rollback. The
 * original auto-commit setting is restored in every case. Failures are logged and swallowed, and
 * the caller sees null instead of an exception.
 */
package com.tibco.pvm.im.db.tools.util;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TxRunner {
    enum TxState {
        UNINITIALIZED,
        STARTED_TRANSACTION,
        JOINED_TRANSACTION,
        EXECUTED_BLOCK,
        COMMITTED_TRANSACTION,
        ROLLEDBACK_TRANSACTION
    }

    private static final Logger logger = LoggerFactory.getLogger(TxRunner.class.getName());

    private final DbType dbType;
    private Connection connection;

    /**
     * The connection and type are taken from the config once; init can later replace the
     * connection but not the type.
     */
    public TxRunner(DbConfig dbConfig) {
        this.connection = dbConfig.getConnection();
        this.dbType = dbConfig.getDbType();
    }

    public DbType getDbType() {
        return dbType;
    }

    public void init(Connection connection) {
        this.connection = connection;
    }

    /**
     * Returns the block's result only when the commit succeeded, so a block that returns null
     * cannot be told apart from a failed run. Nothing is thrown to the caller, including failures
     * from the block itself.
     */
    public <T> T run(DbBlock<T> block) {
        TxState blockState = TxState.UNINITIALIZED;
        T ret = null;
        Connection connection = null;
        boolean origAC = false;
        try {
            connection = this.connection;
            // The current auto-commit setting is saved before it is changed, so the finally block
            // can put it back.
            origAC = connection.getAutoCommit();
            connection.setAutoCommit(false);
            blockState = TxState.STARTED_TRANSACTION;
            ret = block.run(connection);
            blockState = TxState.EXECUTED_BLOCK;
            connection.commit();
            blockState = TxState.COMMITTED_TRANSACTION;
        } catch (SQLException ex) {
            logger.error("DbBlock: Error running block", ex);
            boolean connectionOK;
            try {
                // The result only decides whether the trace line is logged; a rollback is
                // attempted either way.
                connectionOK = DbUtil.isConnectionValid(connection, this.dbType);
            } catch (Throwable e) {
                connectionOK = false;
            }
            if (connectionOK) {
                logger.trace("DbBlock: Error running block, but connection ok");
            }
            rollbackQuietly(connection, logger);
        } catch (Throwable th) {
            logger.error("DbBlock: Error running block", th);
            rollbackQuietly(connection, logger);
        } finally {
            if (connection != null) {
                try {
                    connection.setAutoCommit(origAC);
                } catch (Throwable e) {
                    //Nothing to do
                }
            }
        }
        // blockState reaches COMMITTED_TRANSACTION only after commit returns, so a failure at any
        // earlier step yields null.
        return blockState == TxState.COMMITTED_TRANSACTION ? ret : null;
    }

    /**
     * Errors from rollback are logged at trace level and swallowed, so the first exception stays
     * the one that is logged as the error.
     */
    private static void rollbackQuietly(Connection connection, Logger logger) {
        if (connection != null) {
            try {
                connection.rollback();
                logger.trace("DbBlock: Rolled back transaction");
            } catch (Throwable rbe) {
                logger.trace("DbBlock: Error Rolling back Transaction", rbe);
            }
        }
    }
}
