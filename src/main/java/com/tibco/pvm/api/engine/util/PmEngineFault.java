/*
 * Engine fault that holds an integer code from the ErrorCode constants, reports the "PVM-ENGINE"
 * component id and resolves message text from the shared message bundle. Each constructor sorts
 * the code once into GENERAL or STORAGE by numeric band. isRetryable then picks a smaller set of
 * database codes for which the failed operation may be tried again.
 */
package com.tibco.pvm.api.engine.util;

import com.tibco.pvm.util.exception.MsgBundle;
import com.tibco.pvm.util.exception.PmFault;

import java.util.ResourceBundle;

public class PmEngineFault extends PmFault {

	private static final long serialVersionUID = 1L;
	private static final String COMPONENT_ID = "PVM-ENGINE";

	/**
	 * GENERIC_ERROR lies outside the storage band, and every DB_ code from 900101 to 900107 lies
	 * inside it.
	 */
	public interface ErrorCode {
		int GENERIC_ERROR = 900001;
		// DB errors
		int GENERIC_STORAGE_ERROR = 900100;
		int DB_BAD_SQL = 900101;
		int DB_ACCESS = 900102;
		int DB_LOCK_ACQUIRE = 900103;
		int DB_CONSTRAINT = 900104;
		int DB_DEADLOCK = 900105;
		int DB_DUPLICATE_KEY = 900106;
		int DB_RESUME_FAILED = 900107;
	}

	enum Type {
		GENERAL, STORAGE
	}

	private final Type m_type;

	public PmEngineFault(int errorCode, Object[] args, Throwable cause) {
		super(errorCode, args, cause);
		m_type = classifyType(errorCode);
	}

	public PmEngineFault(int errorCode, String msg, Throwable cause) {
		super(errorCode, msg, cause);
		m_type = classifyType(errorCode);
	}

	@Override
	protected String getComponentID() {
		return COMPONENT_ID;
	}

	@Override
	protected ResourceBundle getResourceBundle() {
		return MsgBundle.getResourceBundle();
	}

	public Type getType() {
		return m_type;
	}

	// storage errors occupy the range 900100..900499
	static Type classifyType(int errorCode) {
		// Both bounds are inclusive, so 900100 and 900499 are STORAGE and 900500 is GENERAL; the
		// result is stored in the final field and is not recomputed.
		if (errorCode >= ErrorCode.GENERIC_STORAGE_ERROR
				&& errorCode <= 900499)
			return Type.STORAGE;
		else
			return Type.GENERAL;
	}

	/**
	 * Determines if the fault is one that we deem the operation should be
	 * retried (vs being aborted)
	 * 
	 * @return the result
	 */
	public boolean isRetryable() {
		// Only lock-acquire, constraint, deadlock and duplicate-key return true. DB_BAD_SQL,
		// DB_ACCESS, DB_RESUME_FAILED and GENERIC_STORAGE_ERROR are also STORAGE codes but return
		// false, so a STORAGE type alone does not mean a retry.
		int errorCode = getErrorCode();
		if (errorCode == ErrorCode.DB_LOCK_ACQUIRE
				|| errorCode == ErrorCode.DB_CONSTRAINT
				|| errorCode == ErrorCode.DB_DEADLOCK
				|| errorCode == ErrorCode.DB_DUPLICATE_KEY)
			return true;
		else
			return false;
	}

}
