package com.tibco.pvm.runner.util;

import com.tibco.pvm.runner.util.msgs.MsgBundle;
import com.tibco.pvm.util.exception.PmRuntimeException;

import java.util.ResourceBundle;

public class PmRunnerException extends PmRuntimeException {
	private static final long serialVersionUID = 1L;
    /**
     * Component identifier returned by getComponentID.
     */
    private static final String COMPONENT_ID = "PVM-RUNNER";

	/**
	 * Contains the constant values of "error codes" that can be thrown by the process runner in order to signal an unexpected occurrence
	 */
	public interface ErrorCode {
        /**
         * Error code raised when a module has not been deployed.
         */
        public final static int MODULE_NOT_DEPLOYED = 105001;
	}

    public PmRunnerException(final int errorCode, final Object[] msgArgs, final Throwable cause) {
        super(errorCode, msgArgs, cause);
    }
    public PmRunnerException(final String formattedMsg, final Throwable cause) {
        // A preformatted message uses error code 0, so no bundle lookup by code is implied.
        super(0, formattedMsg, cause);
    }

	protected String getComponentID() {
		return COMPONENT_ID;
	}

    protected ResourceBundle getResourceBundle() {
        // Message texts for error codes come from this bundle.
        return MsgBundle.getResourceBundle();
    }
}
