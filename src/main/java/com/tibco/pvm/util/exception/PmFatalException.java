/*
 * Runtime exception for unrecoverable failures whose messages come from MsgBundle under component
 * ID PVM-FATAL.
 */
package com.tibco.pvm.util.exception;

import java.util.ResourceBundle;

/**
 * Thrown for unrecoverable failures.
 */
public class PmFatalException extends PmRuntimeException
{

    private static final long serialVersionUID = 1L;
	
	private static final String COMPONENT_ID = "PVM-FATAL";

	public interface ErrorCode {
		/**
		 * Resolves to the key "PVM-FATAL-100001". It shares its number with CONNECTION_LOST, but
		 * the component prefix keeps the two keys apart.
		 */
		int DATABASE_FAULT = 100001;
	}
	public PmFatalException(int errorCode, Object[] msgArgs, Throwable cause) {
		super(errorCode, msgArgs, cause);
	}
	
    @Override
    protected String getComponentID()
    {
    	return COMPONENT_ID;
    }

    @Override
    protected ResourceBundle getResourceBundle()
    {
    	return MsgBundle.getResourceBundle();
    }
}
