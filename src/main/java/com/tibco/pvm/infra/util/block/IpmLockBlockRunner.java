/*
 * Runs a block in a transaction, first acquiring the block's named lock when it implements
 * IpmHasNamedLock. If a transaction is already in progress, it locks and runs inside it without
 * committing or rolling back, so failures reach the caller's transaction. Otherwise it starts its
 * own transaction, locks, runs and commits. On any Throwable it logs at debug level, tries a
 * rollback and rethrows.
 */
package com.tibco.pvm.infra.util.block;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.transaction.PmTransactionManager;
import com.tibco.pvm.infra.system.manager.IpmLockManager;
import com.tibco.pvm.infra.util.exception.IpmFault;
import com.tibco.pvm.util.exception.PmRuntimeException;

import org.slf4j.Logger;

public class IpmLockBlockRunner implements IpmBlockRunner {

    private final IpmLockManager lockManager;
    private final PmTransactionManager txManager;
    
    public IpmLockBlockRunner(IpmLockManager lockManager,
            PmTransactionManager txManager) {
        this.lockManager = lockManager;
        this.txManager = txManager;
    }

    @Override
    public <T> T run(PmContext context, IpmRunnable<T> block) {
        boolean inTx = txManager.isTransactionInProgress();
        Object result;
        // Joining an existing transaction: commit and rollback stay with whoever started it.
        if (inTx){
            if(block instanceof IpmHasNamedLock){
                lockManager.acquireLock(
                        ((IpmHasNamedLock)block).getLockName());
            }
            result = block.run(context);
        } else {
            try {
                txManager.startTransaction();
                if(block instanceof IpmHasNamedLock){
                    lockManager.acquireLock(
                            ((IpmHasNamedLock)block).getLockName());
                }
                result = block.run(context);
                txManager.commitTransaction();
            } catch (Throwable t) {
                Logger LOG = context.getSysContext().getLogger();
                LOG.debug("LockedRunnable: Transaction error while running", t);
                // A rollback failure is only logged, so the original error is the one that
                // propagates.
                try {
                    txManager.rollbackTransaction();
                } catch (Throwable t1) {
                    LOG.debug("LockedRunnable: Error rolling back transaction", t1);
                }
                // PmRuntimeException and IpmFault are rethrown as they are; any other Throwable,
                // including Errors, is wrapped in a PmRuntimeException with an empty message.
                if (t instanceof PmRuntimeException) {
                    throw (PmRuntimeException) t;
                }
                
                if (t instanceof IpmFault) {
                    throw (IpmFault) t;
                }

                throw new PmRuntimeException("", t);
            }
        }
        return (T)result;
    }

}
