/*
 * Runtime exception for the BPEL message layer. The constructor passes a numeric error code,
 * message arguments and a cause to PmRuntimeException. The overrides supply the fixed component
 * identifier and the shared MsgBundle resource bundle.
 */
package com.tibco.pvm.bpel.msg.util.exception;

import com.tibco.pvm.util.exception.PmRuntimeException;

import java.util.ResourceBundle;

public class PmBpelMsgException
    extends PmRuntimeException
{
	private static final long serialVersionUID = 1L;
	private static final String componentId = "PVM-BMSG";
    
    public PmBpelMsgException(int errorCode,
                               Object args[],
                               Throwable cause)
    {
        super(errorCode, args, cause);
    }
    
    protected String getComponentID()
    {
        return componentId;
    }

    protected ResourceBundle getResourceBundle()
    {
        return MsgBundle.getResourceBundle();
    }
    
    /**
     * Values for the errorCode constructor argument: three consecutive codes starting at 110000.
     */
    public interface ErrorCode
    {
    	public static final int PENDING_MSG_ALREADY_EXISTS = 110000;
    	public static final int WAITING_RECEIVER_ALREADY_EXISTS = 110001;
    	public static final int WAITING_RECEIVER_TASK_NOT_FOUND = 110002;
    }
}
