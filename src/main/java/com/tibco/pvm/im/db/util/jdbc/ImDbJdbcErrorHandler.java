package com.tibco.pvm.im.db.util.jdbc;

import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.engine.IpmLocalEngine;
import com.tibco.pvm.infra.system.util.IpmTxBlock;

import java.sql.Connection;

import org.slf4j.Logger;

/**
 * Decides, after a failed transaction block, whether to run the block again or to schedule the
 * engine for suspension.
 */
public class ImDbJdbcErrorHandler {

    /**
     * Bit set in the availability result when a connection error occurred
     * while determining the database availability.
     */
    public static final int IS_CONNECTION_ERROR = 1;
    /**
     * Bit set when the database was found available, so a result of 17 (16 | 1) means available
     * after a connection error.
     */
    public static final int IS_AVAILABLE = (1 << 4);

    /**
     * per-thread boolean flag determining whether a failed transaction may be retried.
     * It is turned off after a retry is granted and reset once a failure is not retried or a
     * block commits.
     */
    private static final ThreadLocal<Boolean> retryAllowed = new ThreadLocal<Boolean>() {
        protected Boolean trueValue() {
            return Boolean.TRUE;
        }

        @Override
        protected Boolean initialValue() {
            return this.trueValue();
        }

    };

    private static final int DEFAULT_RETRY_COUNT = 2;
    private static final int DEFAULT_RETRY_INTERVAL = 500;

    /**
     * Sets the number of times the availability check should be attempted
     * before signaling a failure of the db availability
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Returns the number of times the availability check will be attempted
     * before failing
     */
    public int getRetryCount() {
        return this.retryCount;
    }

    /**
     * sets the delay in milliseconds between subsequent availability checks
     */
    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    /**
     * returns the delay in milliseconds between subsequent availability checks
     */
    public int getRetryInterval() {
        return this.retryInterval;
    }

    private int retryCount = DEFAULT_RETRY_COUNT;
    private int retryInterval = DEFAULT_RETRY_INTERVAL;

    /**
     * Called once a block has committed, so that a retry granted to an earlier failure on this
     * thread does not leave the next failure without one.
     */
    public void txCommitted() {
        retryAllowed.set(Boolean.TRUE);
    }

    /**
     * Returns true to run the block again. Each thread gets at most one retry for a given failure:
     * granting a retry sets the flag to FALSE, so a second failure of the same block is refused and
     * the flag is set back to TRUE; a commit sets it back too.
     */
    public boolean handleTxError(Connection conn, PmContext context, IpmTxBlock.State blockState, Throwable t) {
        Logger LOG = context.getSysContext().getLogger();

        LOG.error("TxBlock: Error Running Block - Last State: " + blockState, t);
        // UNINITIALIZED means getting the connection or setting up auto-commit failed, so there is
        // no transaction to roll back and conn may be null.
        if (blockState != IpmTxBlock.State.UNINITIALIZED) {
            try {
                LOG.trace("TxBlock: Rolling back transaction");
                conn.rollback();
            } catch (Throwable rbe) {
                LOG.error("TxBlock: Error Rolling back Transaction", rbe);
            }
        } else {
            LOG.trace("TxBlock: Connection is null");
        }

        // check if this transaction (failure) should be retried
        if (retryAllowed.get() == Boolean.FALSE) {
            // resetting retryallowed before failing
            retryAllowed.set(Boolean.TRUE);
            return false;
        }

        // no retry if the engine is null or suspended
        final IpmLocalEngine localEngine = (IpmLocalEngine) context.getLocalEngine();
        // Without an engine there is no retry and no suspension, and the retry flag is left as it
        // is.
        if (localEngine == null) {
            return false;
        }

        if (localEngine.getState() == PmLocalEngine.State.SUSPENDED) {
            // resetting retryallowed before failing
            retryAllowed.set(Boolean.TRUE);
            return false;
        }

        // start checking database availability
        final int dbAvailability = getDbAvailability(LOG);
        final boolean isConnectionError = (dbAvailability & IS_CONNECTION_ERROR) > 0;
        final boolean retry = (dbAvailability & IS_AVAILABLE) > 0;
        if (retry) {
            if (isConnectionError) {
                LOG.warn("TxBlock: Retrying database transaction due to connection exception");
            } else {
                LOG.warn("TxBlock: Retrying database transaction due to database exception");
            }
            // turning off retryallowed here
            retryAllowed.set(Boolean.FALSE);
        } else {
            if (isConnectionError) {
                LOG.error("TxBlock: Database connection error, suspending the engine", t);
            } else {
                LOG.error("TxBlock: Unknown database error, suspending down the engine", t);
            }
            // Suspension is only scheduled; the method then returns false, so the runner stops
            // looping.
            localEngine.scheduleEngineCommand(context, IpmLocalEngine.EngineCommand.SUSPEND);
            // resetting retry flag
            retryAllowed.set(Boolean.TRUE);
        }
        return retry;
    }

    /**
     * Returns a bit mask of IS_AVAILABLE and IS_CONNECTION_ERROR. With a retryCount of zero or
     * less the loop never runs and 0 comes back, which makes handleTxError suspend the engine.
     */
    public int getDbAvailability(Logger LOG) {
        LOG.trace(String.format("TxBlock: Determining Database Availability, will retry connection %d times.", retryCount));
        int availability = 0;
        for (int i = 0; i < retryCount; i++) {
            try {
                // Availability is marked on the first attempt that gets through this line;
                // retryInterval milliseconds pass between attempts only after an error.
                availability = availability | IS_AVAILABLE;
                LOG.trace("TxBlock: Database Available");
                break;
            } catch (Throwable ex) {
                availability = availability | IS_CONNECTION_ERROR;
                LOG.trace("TxBlock: Error while trying to determine db availability", ex);
                LOG.trace(String.format("TxBlock: Database Not Available, will retry in %dms", this.retryInterval));
                try {
                    Thread.sleep(this.retryInterval);
                } catch (InterruptedException e) {
                }
            }
        }
        return availability;
    }

}
