/*
 * Declares transaction control: start, commit or roll back, check rollback marking and whether a
 * transaction is in progress, and detach a transaction as an opaque Object that resumeTx takes
 * back.
 */
package com.tibco.pvm.api.transaction;

import com.tibco.pvm.api.transaction.exceptions.PmTransactionException;

public interface PmTransactionManager {

	public static int DEFAULT_TIMEOUT = -1;

	int getTransactionTimeout();

	void startTransaction() throws PmTransactionException;

	void commitTransaction() throws PmTransactionException;

	void rollbackTransaction() throws PmTransactionException;

	boolean isTransactionMarkedForRollback() throws PmTransactionException;

	boolean isTransactionInProgress();

	/**
	 * The returned Object is the handle that resumeTx expects to be passed back later.
	 */
	Object suspendTx() throws PmTransactionException;

	void resumeTx(Object transaction) throws PmTransactionException;
}
