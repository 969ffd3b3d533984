/*
 * Runtime exception for connectivity failures, resolving its messages from MsgBundle under
 * component ID PVM-CONN.
 */
package com.tibco.pvm.util.exception;

import java.util.ResourceBundle;

public class PmConnectivityException extends PmRuntimeException
{

    private static final long serialVersionUID = 1L;
	
	private static final String COMPONENT_ID = "PVM-CONN";
	
	public static interface ErrorCode {
		/**
		 * PmMsgHelper looks this up as the key "PVM-CONN-100001".
		 */
		int CONNECTION_LOST = 100001;
	}
	
	public PmConnectivityException(int errorCode, Object[] msgArgs, Throwable cause) {
		super(errorCode, msgArgs, cause);
	}
	
    /**
     * Overriding the null default makes PmRuntimeException format through the bundle.
     */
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
