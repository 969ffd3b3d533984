/*
 * Transaction broker whose start and end calls return int codes, plus reset and forced commit or
 * rollback.
 */
package com.tibco.pvm.infra.api.transaction;

import com.tibco.pvm.api.transaction.exceptions.PmTransactionException;

public abstract interface IpmTransactionBroker {
    public static final int TX_NO_START = 0;
    public static final int TX_START = 1;
    public static final int TX_GROUP_START = 2;
    /**
     * Commit codes reuse the start values 0, 1 and 2, so a returned code must be read in the
     * context of the call that produced it. TX_GROUP_ROLLBACK alone has its own value, 4.
     */
    public static final int TX_NO_COMMIT = TX_NO_START;
    public static final int TX_COMMIT = TX_START;
    public static final int TX_GROUP_COMMIT = TX_GROUP_START;
    public static final int TX_GROUP_ROLLBACK = 4;

    public abstract void reset ();
    public abstract int start() throws PmTransactionException;
    public abstract int end() throws PmTransactionException;
    public abstract void forceRollback() throws PmTransactionException;
    public abstract void forceCommit() throws PmTransactionException;
}
