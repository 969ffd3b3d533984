/*
 * A block runner that also exposes its transaction manager and whether a transaction is running.
 */
package com.tibco.pvm.infra.util.block;

import com.tibco.pvm.api.transaction.PmTransactionManager;

public interface IpmTxBlockRunner extends IpmBlockRunner {
    public boolean isTxInProgress();

    public PmTransactionManager getTxManager();
}
