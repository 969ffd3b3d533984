/*
 * Declares a group of work that is started against a PmTransactionManager, ended, and can be
 * marked for rollback; Status names its phases.
 */
package com.tibco.pvm.api.transaction;

public interface PmTransactionGroup {

	void start(PmTransactionManager transactionManager);

	void end();

	PmTransactionManager getTransactionManager();

	Status getStatus();

	void markForRollback();
	
	public static enum Status { 
		NOT_STARTED, 
		START, 
		ACTIVE, 
		END, 
		MARKED_FOR_ROLLBACK
	}
}
