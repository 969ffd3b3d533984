package com.tibco.pvm.infra.util.db.block;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.util.db.IpmDbUtil;
import com.tibco.pvm.infra.util.db.tx.IpmDbTxManager;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.db.PmDbUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * Performs block execution within it's own transaction
 */
public class IpmDbBlockRunnerOneShot implements IpmDbBlockRunner {
    private final PmDbType dbType;
    private final DataSource dataSource;
    private PmContext context;

    public IpmDbBlockRunnerOneShot(DataSource dataSource) {
        this.dataSource = dataSource;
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

    public void init(PmContext context) {
        this.context = context;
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

        TxState blockState = TxState.UNINITIALIZED;
        T ret = null;
        Connection connection = null;
        boolean origAC = false;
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

            Logger logger = context.getSysContext().getLogger();
            IpmDbBlockUtil.logSQLException(logger, "DbBlock: SQL Error running block", ex);

            boolean connectionOK = false;
            try {
                // As in the other runners, tests the thread's managed connection, not the one used
                // here. The result only changes a trace message.
                connectionOK = IpmDbUtil.isConnectionValid(IpmDbTxManager.getConnection(), dbType);
            } catch (Throwable ig) {
                /* noop */
            }

            if (connectionOK)
                logger.trace("DbBlock: Error running block, but connection ok");

            rollbackQuietly(connection, logger);

        } catch (Throwable th) {

            Logger logger = context.getSysContext().getLogger();
            // Non-SQL failures are logged at error level.
            logger.error("DbBlock: Error running block", th);
            rollbackQuietly(connection, logger);
        } finally {
            if (connection != null) {
                try {connection.setAutoCommit(origAC);} catch (Throwable ig) {}
                try {connection.close();} catch (Throwable ig) {}
            }
        }

        // Null means either failure or a null result from the block.
        return (blockState == TxState.COMMITTED_TRANSACTION) ? ret : null;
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
                logger.trace("DbBlock: Error Rolling back Transaction", rbe);
            }
        }
    }
}
