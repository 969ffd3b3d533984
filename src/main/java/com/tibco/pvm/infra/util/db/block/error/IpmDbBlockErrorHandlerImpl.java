/*
 * Decides what happens to a failed database block from two constructor flags and an optional
 * suspendable. attemptReconnect reports the reconnect flag. In handleError, with the connection
 * still up, the error type alone decides: lock, deadlock, duplicate-key and resume failures ask
 * for a retry, while bad SQL, constraint and unknown errors are rethrown to the caller. With the
 * connection lost, the block is retried only if a reconnect succeeded and the retry flag is set.
 * Otherwise the suspendable, if one was set, is suspended and false is returned.
 */
package com.tibco.pvm.infra.util.db.block.error;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.util.db.IpmDbException;
import com.tibco.pvm.infra.util.db.IpmSuspendable;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;

import org.slf4j.Logger;

public class IpmDbBlockErrorHandlerImpl implements IpmDbBlockErrorHandler {

    private final boolean reconnectEnabled;
    private final boolean retryEnabled;

    private IpmSuspendable suspendable;

    public IpmDbBlockErrorHandlerImpl(boolean reconnect, boolean retry) {
        this.reconnectEnabled = reconnect;
        this.retryEnabled = retry;
    }

    public void setSuspendable(IpmSuspendable suspendable) {
        this.suspendable = suspendable;
    }

    @Override
    public boolean attemptReconnect() {
        return this.reconnectEnabled;
    }

    @Override
    public boolean handleError(PmContext ctx, boolean connectionOK, boolean reconnected,
                               IpmDbBlockRunner.TxState txState, IpmDbException ex) {
        boolean retry = false;
        Logger logger = ctx.getSysContext().getLogger();

        // Error types not named in this switch fall out of it and give false.
        if (connectionOK) {
            switch (ex.getErrorType()) {
                case LOCK_ACQUIRE:
                case DEADLOCK:
                case DUPLICATE_KEY:
                case RESUME_FAILED:
                    return true;
                case BAD_SQL:
                case CONSTRAINT:
                case UNKNOWN:
                    // Not retryable, throw to caller
                    throw ex;
            }
        } else {
            // Connection lost
            if (reconnected) {
                logger.trace("DbBLock: Retrying Block");
                return this.retryEnabled;
            } else {
                if (suspendable != null) {
                    suspendable.suspend(ctx);
                }
            }
        }

        return retry;
    }
}
