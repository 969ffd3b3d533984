/*
 * Runtime exception for the engine component: it reports the "PVM-ENGINE" component id, resolves
 * message text from the shared message bundle, and sorts its error code into GENERAL or STORAGE
 * once, in either constructor. It takes its codes from PmEngineFault, whose constants it exposes
 * through its own ErrorCode interface.
 */
package com.tibco.pvm.api.engine.util;

import com.tibco.pvm.util.exception.MsgBundle;
import com.tibco.pvm.util.exception.PmRuntimeException;

import java.util.ResourceBundle;

public class PmEngineException extends PmRuntimeException {

	private static final long serialVersionUID = 1L;
	private static final String COMPONENT_ID = "PVM-ENGINE";
	
	/**
	 * Extending PmEngineFault.ErrorCode lets callers write PmEngineException.ErrorCode.DB_DEADLOCK
	 * and get the same value as the fault's constant.
	 */
	public interface ErrorCode extends PmEngineFault.ErrorCode{};
	
	enum Type { GENERAL, STORAGE };
	
	private final Type m_type;
	
	public PmEngineException(int errorCode, Object[] args, Throwable cause) {
		super(errorCode, args, cause);
		m_type = classifyType(errorCode);
	}

	public PmEngineException(int errorCode, String msg, Throwable cause) {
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
	private static Type classifyType(int errorCode) {
		// Both bounds are inclusive: 900100 and 900499 give STORAGE, while 900001 (GENERIC_ERROR)
		// and 900500 give GENERAL.
		if (errorCode >= PmEngineFault.ErrorCode.GENERIC_STORAGE_ERROR && errorCode <= 900499)
			return Type.STORAGE;
		else
			return Type.GENERAL;
	}

}
