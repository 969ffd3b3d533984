/*
 * Checked exception for transaction failures. It passes an error code, message arguments and cause
 * to PmCheckedException. It also supplies the component ID "PVM-TX" and the shared MsgBundle
 * resource bundle, which that superclass asks for through the two overridden hooks.
 */
package com.tibco.pvm.api.transaction.exceptions;

import com.tibco.pvm.util.exception.MsgBundle;
import com.tibco.pvm.util.exception.PmCheckedException;

import java.util.ResourceBundle;

public class PmTransactionException extends PmCheckedException {

	private static final long serialVersionUID = 1L;
	private static final String COMPONENT_ID = "PVM-TX";

	public PmTransactionException(int errorCode, Object[] msgArgs, Throwable cause) {
		super(errorCode, msgArgs, cause);
	}

	@Override
	protected String getComponentID() {
		return COMPONENT_ID;
	}

	@Override
	protected ResourceBundle getResourceBundle() {
		return MsgBundle.getResourceBundle();
	}

	/**
	 * All codes fall in the 109xxx block: 109001 to 109005 cover transaction-state conflicts, and
	 * 109010 to 109016 cover failures of the start, commit, rollback, suspend and resume
	 * operations themselves.
	 */
	public static interface ErrorCode {

		int TRANSACTION_ALREADY_IN_PROGRESS = 109001;
		int TRANSACTION_NOT_IN_PROGRESS = 109002;
		int UNEXPECTED_ROLLBACK = 109003;
		int ATTEMPING_TO_COMMIT_JTA_TX = 109004;
		int ATTEMPING_TO_SUSPEND_EXT_JTA_TX = 109005;

		int ERROR_STARTING_TX = 109010;
		int ERROR_COMMITTING_TX = 109011;
		int ERROR_ROLLBACK_TX = 109012;

		int ERROR_SUSUSPENDING_TX = 109015;
		int ERROR_RESUMING_TX = 109016;
	}
}
