/*
 * Runs a block on the connection held by IpmDbTxManager, either joining a transaction already in
 * progress or starting, committing and rolling back its own. On a SQLException in a transaction it
 * started, run rolls back, checks the connection, optionally probes the data source through
 * IpmDbUtil.checkDataSource, and lets the error handler decide whether to try again. Every failure
 * leaves as PmEngineFault or PmEngineException, chosen by IpmDbTxManager.isInternal(), except
 * PmModelException, which passes through unchanged. The one-argument run uses the context stored
 * by init.
 */
package com.tibco.pvm.infra.util.db.block;

import com.tibco.pvm.api.engine.util.PmEngineException;
import com.tibco.pvm.api.engine.util.PmEngineFault;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.util.db.IpmDbErrorUtil;
import com.tibco.pvm.infra.util.db.IpmDbException;
import com.tibco.pvm.infra.util.db.IpmDbUtil;
import com.tibco.pvm.infra.util.db.block.error.IpmDbBlockErrorHandler;
import com.tibco.pvm.infra.util.db.tx.IpmDbTxManager;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.db.PmDbUtil;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * Performs block execution within it's own transaction
 * Does not start a transaction if it is already in one (not managed by this runner)
 * In this case IpmDbBlockRunnerAtomic should be used
 */
public class IpmDbBlockRunnerTx implements IpmDbBlockRunner {
    /**
     * With the default of 2, a block whose error handler keeps asking for a retry runs twice: the
     * first failure raises retryCount to 1 and loops, the second raises it to 2, which reaches
     * maxRetry and throws.
     */
    private static final int DEFAULT_MAX_RETRY = 2;
    /**
     * Passed to checkDataSource, where retries run from 0 to this count, so 2 means up to three
     * connection attempts. Each attempt is followed by a sleep of the 500 ms interval.
     */
    private static final int DEFAULT_CONN_RETRY_COUNT = 2;
    private static final int DEFAULT_CONN_RETRY_INTERVAL = 500;
    private final PmDbType dbType;
    private final DataSource dataSource;
    private final IpmDbBlockErrorHandler errorHandler;
    /**
     * Only handed to startRunnerTx. The fault-or-exception choice reads
     * IpmDbTxManager.isInternal(), so this field is not consulted when the runner joins an
     * existing transaction.
     */
    private final boolean internal; // do we fault or throw engine exception
    private int maxRetry = DEFAULT_MAX_RETRY;
    private int connRetryCount = DEFAULT_CONN_RETRY_COUNT;
    private int connRetryInterval = DEFAULT_CONN_RETRY_INTERVAL;
    private PmContext context;

    public IpmDbBlockRunnerTx(DataSource dataSource, IpmDbBlockErrorHandler errorHandler, boolean internal) {
        this.dataSource = dataSource;
        this.errorHandler = errorHandler;
        this.internal = internal;
        // Resolved once here and reused for the validation query and for mapping SQL errors to
        // engine fault codes.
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
     * Null arguments keep the defaults. Call this before run(block), or that overload runs with a
     * null context and its error paths fail on context.getSysContext().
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

        // Recorded at each step so the error handler sees how far the attempt got, and so the
        // final return can tell success from failure.
        TxState blockState = TxState.UNINITIALIZED;
        T ret = null;
        int retryCount = 0;
        boolean retryBlock = false;
        // Decides whether this runner commits, rolls back, retries, and which end state counts as
        // success.
        boolean startedTx = false;
        boolean nestedRunner = false;

        do {
            retryBlock = false;
            try {
                if (IpmDbTxManager.isTxInProgress()) {
                    // join the transaction already in progress instead of starting a new one
                    nestedRunner = IpmDbTxManager.isInRunner();
                    blockState = TxState.JOINED_TRANSACTION;
                } else {
                    IpmDbTxManager.startRunnerTx(this.dataSource, this.internal);
                    blockState = TxState.STARTED_TRANSACTION;
                    startedTx = true;
                }
                // When joining, this is the connection the outer transaction already uses, so the
                // block's work becomes part of that transaction.
                ret = block.run(IpmDbTxManager.getConnection(), context);
                blockState = TxState.EXECUTED_BLOCK;
                // A joined transaction is left open for its owner to commit.
                if (startedTx) {
                    IpmDbTxManager.commitTx();
                    blockState = TxState.COMMITTED_TRANSACTION;
                }
            } catch (SQLException ex) {

                boolean connectionOK = false;
                try {
                    // The connection is checked before any rollback, while the failed transaction
                    // is still in place.
                    connectionOK = IpmDbUtil.isConnectionValid(IpmDbTxManager.getConnection(), dbType);
                } catch (Throwable ig) {
                    /* noop */
                }

                Logger logger = context.getSysContext().getLogger();
                if (nestedRunner)
                    logger.trace("DbBlock: Exception in nested BlockRunner");

                // A joined transaction is neither rolled back nor retried here. The error is
                // rethrown at once so the code that owns the transaction deals with it.
                if (!startedTx) {
                    if (IpmDbTxManager.isInternal()) {
                        logger.debug("DbBlock: Exception Running Block, Rethrowing EngineFault", ex);
                        throw new PmEngineFault(IpmDbErrorUtil.getEngineFaultCode(dbType, ex), (Object[]) null, ex);
                    } else {
                        logger.debug("DbBlock: Exception Running Block, Rethrowing EngineException", ex);
                        throw new PmEngineException(IpmDbErrorUtil.getEngineFaultCode(dbType, ex), (Object[]) null, ex);
                    }
                }

                // Discards the failed attempt's work before any reconnect probe or retry.
                rollbackQuietly(logger);

                boolean reconnected = false;
                // The data source is only probed when the connection failed its check and the
                // handler permits reconnecting.
                if (!connectionOK && errorHandler.attemptReconnect()) {
                    logger.trace(String.format("DbBlock: Determining database availability, will retry connection %d times.",
                        connRetryCount));
                    reconnected = IpmDbUtil.checkDataSource(this.dataSource, dbType, connRetryCount, connRetryInterval);
                    if (reconnected) {
                        logger.trace("DbBlock: Successfully reconnected to database");
                    }
                }

                retryBlock = errorHandler.handleError(context, connectionOK, reconnected, blockState, new IpmDbException(dbType, ex));
                if (retryBlock) {
                    retryCount++;
                }
                // The SQLException path either loops again or throws, so it never returns. With
                // maxRetry 0, the first retry request makes retryCount 1 and throws at once.
                if (!retryBlock || (retryBlock && (retryCount >= maxRetry))) { 
                    if (IpmDbTxManager.isInternal()) {
                        logger.debug("DbBlock: Exception Running Block, Rethrowing EngineFault", ex);
                        throw new PmEngineFault(IpmDbErrorUtil.getEngineFaultCode(dbType, ex), (Object[]) null, ex);
                    } else {
                        logger.debug("DbBlock: Exception Running Block, Rethrowing EngineException", ex);
                        throw new PmEngineException(IpmDbErrorUtil.getEngineFaultCode(dbType, ex), (Object[]) null, ex);
                    }
                }
            } catch (PmModelException ex ) {
                Logger logger = context.getSysContext().getLogger();
                // Model exceptions are rethrown as they are, after rolling back only a transaction
                // this runner started.
                if (startedTx) {
                    rollbackQuietly(logger);
                }
                throw ex;
            } catch (Throwable th) {

                // Any other failure is wrapped with a fixed code, without a retry.
                Logger logger = context.getSysContext().getLogger();
                if (nestedRunner)
                    logger.trace("DbBlock: Exception in nested BlockRunner");
                if (startedTx) {
                    rollbackQuietly(logger);
                }
                if (IpmDbTxManager.isInternal()) {
                    logger.debug("DbBlock: Exception Running Block, Rethrowing EngineFault", th);
                    throw new PmEngineFault(900001, (Object[]) null, th);
                } else {
                    logger.debug("DbBlock: Exception Running Block, Rethrowing EngineException", th);
                    throw new PmEngineException(900001, (Object[]) null, th);
                }
            }
        } while (retryBlock && retryCount < maxRetry);

        // A started transaction counts as successful only once committed. A joined one counts once
        // the block has executed, because commit is left to its owner.
        return (startedTx) ? ((blockState == TxState.COMMITTED_TRANSACTION) ? ret : null) :
            ((blockState == TxState.EXECUTED_BLOCK) ?  ret : null);
    }

    /**
     * Rolls back a connection, logging an error instead of throwing an exception if there is a problem.
     *
     * @param logger Logger to use for errors
     */
    private static void rollbackQuietly(Logger logger) {
        // Rollback errors are logged and not thrown, so the exception raised by the caller is the
        // one that propagates.
        try { 
            IpmDbTxManager.rollbackTx();
            logger.trace("DbBlock: Rolled back transaction");
        } catch (Throwable rbe) {
            logger.error("DbBlock: Error Rolling back Transaction", rbe);
        }
    }
}
