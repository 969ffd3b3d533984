/*
 * Provides a transaction manager that does no transaction work: start, commit, rollback, resume
 * and timeout setting do nothing, no transaction is ever reported in progress or marked for
 * rollback, suspendTx returns null, and storage is always reported available.
 */
package com.tibco.pvm.im.util;

import com.tibco.pvm.api.transaction.exceptions.PmTransactionException;
import com.tibco.pvm.infra.api.transaction.IpmTransactionManager;

public class ImTransactionManager implements IpmTransactionManager {

    public ImTransactionManager() {
    }

    @Override
    public int getTransactionTimeout() {
        // Returns -1 whatever value was passed to setTransactionTimeout.
        return -1;
    }

    @Override
    public void startTransaction() throws PmTransactionException {
    }

    @Override
    public void commitTransaction() throws PmTransactionException {
    }

    @Override
    public void rollbackTransaction() throws PmTransactionException {
    }

    @Override
    public boolean isTransactionMarkedForRollback() {
        return false;
    }

    @Override
    public boolean isTransactionInProgress() {
        return false;
    }

    @Override
    public Object suspendTx() {
        return null;
    }

    @Override
    public void resumeTx(Object transaction) {
    }

    @Override
    public void setTransactionTimeout(int transactionTimeout) {
    }

    @Override
    public void startInternalTransaction() throws PmTransactionException {
    }

    @Override
    public boolean isStorageAvailable() {
        return true;
    }
}
