/*
 * Runs a caller's JDBC block inside a transaction, repeating it while the error handler asks for a
 * retry. Each attempt takes a new connection from the DataSource, turns auto-commit off, runs the
 * block, commits and tells the handler, then restores auto-commit and closes the connection.
 */
package com.tibco.pvm.im.db.util.jdbc;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.util.IpmTxBlock;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.db.PmDbUtil;

import java.sql.Connection;

import javax.sql.DataSource;

public class ImDbJdbcBlockRunnerImpl implements ImDbJdbcBlockRunner {

    private final PmDbType dbType;
    private final DataSource dataSource;
    private final ImDbJdbcErrorHandler errorHandler;


    public ImDbJdbcBlockRunnerImpl(DataSource dataSource, ImDbJdbcErrorHandler txErrorHandler) {
        this.dataSource = dataSource;
        this.errorHandler = txErrorHandler;
        this.dbType = PmDbUtil.getDbType(this.dataSource);
    }

    @Override
    public PmDbType getDbType() {
        return this.dbType;
    }


    @Override
    @SuppressWarnings("unchecked")
    public <T> T run(PmContext context, ImDbJdbcRunnable<T> runnable) {
        // Holds the last state reached in the current attempt; the handler uses it to
        // decide whether to roll back.
        IpmTxBlock.State blockState = IpmTxBlock.State.UNINITIALIZED;
        Object ret = null;
        boolean execBlock = true;
        Connection con = null;
        // Each pass is one attempt; the loop ends on commit or when handleTxError returns false.
        while (execBlock) {
            boolean origAC = false;
            blockState = IpmTxBlock.State.UNINITIALIZED;
            con = null;
            try {
                con = dataSource.getConnection();
                origAC = con.getAutoCommit();
                con.setAutoCommit(false);

                blockState = IpmTxBlock.State.STARTED_TRANSACTION;
                ret = runnable.run(con, context);
                blockState = IpmTxBlock.State.EXECUTED_BLOCK;

                con.commit();
                blockState = IpmTxBlock.State.COMMITTED_TRANSACTION;
                errorHandler.txCommitted();
                execBlock = false;
            } catch (Throwable t) {

                // If getConnection threw, con is null and blockState is still UNINITIALIZED, which
                // makes the handler skip rollback.
                execBlock = errorHandler.handleTxError(con, context, blockState, t);
            } finally {
                if (con != null) {
                    try {
                        // Errors from restoring auto-commit or closing are swallowed, so they
                        // cannot override the outcome already decided in the try or catch.
                        con.setAutoCommit(origAC);
                    } catch (Exception e) {
                    }
                    try {
                        con.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Only a committed attempt returns the block's value; a refused retry yields null even
        // when run produced something.
        return blockState == IpmTxBlock.State.COMMITTED_TRANSACTION ? (T) ret : null;
    }

}
