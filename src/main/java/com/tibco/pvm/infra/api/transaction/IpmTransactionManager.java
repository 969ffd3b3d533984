package com.tibco.pvm.infra.api.transaction;

import com.tibco.pvm.infra.util.tx.IpmTxManager;

/**
 * Extension for the {@link IpmTxManager} to allow setting transaction timeout.
 */
public interface IpmTransactionManager extends IpmTxManager {
    /**
     * Sets the internal engine transaction timeout for all transactions.
     *
     * @param timeoutInSeconds the transaction timeout in seconds
     */
    void setTransactionTimeout(int timeoutInSeconds);
}
