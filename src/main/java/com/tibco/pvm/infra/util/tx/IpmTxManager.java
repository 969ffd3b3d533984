/*
 * Extends the public transaction manager contract with a call that starts an internal transaction
 * and with a storage-availability check.
 */
package com.tibco.pvm.infra.util.tx;

import com.tibco.pvm.api.transaction.PmTransactionManager;
import com.tibco.pvm.api.transaction.exceptions.PmTransactionException;

public interface IpmTxManager extends PmTransactionManager {

    public void startInternalTransaction() throws PmTransactionException;

    public boolean isStorageAvailable();

}
