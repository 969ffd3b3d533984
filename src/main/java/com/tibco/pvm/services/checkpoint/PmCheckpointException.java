/*
 * Runtime exception for checkpoint failures. It labels its messages with the checkpoint component
 * ID and takes their text from the shared message bundle, keyed by the numeric codes in ErrorCode.
 */
package com.tibco.pvm.services.checkpoint;

import com.tibco.pvm.util.exception.MsgBundle;
import com.tibco.pvm.util.exception.PmRuntimeException;

import java.util.ResourceBundle;

public class PmCheckpointException extends PmRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Checkpoint component ID.
	 */
	private static final String COMPONENT_ID = "PVM-CHKPT";

	/**
	 * Error codes.
	 */
	public static interface ErrorCode {
		public static final int DUPLICATE_KEY = 100101;
		public static final int MISSING_CHECKPOINT = 100102;
		public static final int CHECKPOINT_READ_ERROR = 100103;
		public static final int CHECKPOINT_WRITE_ERROR = 100104;
	}

	/**
	 * The args fill in the message for errcode. The cause may be null, as the duplicate-key
	 * subclass passes it.
	 */
	public PmCheckpointException(int errcode, Object[] args, Throwable cause) {
		super(errcode, args, cause);
	}
	
	@Override
	protected String getComponentID() {
		return COMPONENT_ID;
	}
	
	@Override
	protected ResourceBundle getResourceBundle() {
		return MsgBundle.getResourceBundle();
	}

	
}
