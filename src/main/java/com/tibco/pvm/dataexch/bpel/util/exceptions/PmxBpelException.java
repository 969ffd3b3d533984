/*
 * Represents failures in the BPEL data-exchange layer as a runtime exception, with error codes in
 * the 127000 range. It passes the code, the message or arguments, and the cause to the superclass,
 * and overrides two hooks to supply the "PVM-BPEL" component ID and the shared bundle from
 * MsgBundle.
 */
package com.tibco.pvm.dataexch.bpel.util.exceptions;

import com.tibco.pvm.infra.dataexch.bpel.config.MsgBundle;
import com.tibco.pvm.util.exception.PmRuntimeException;

import java.util.ResourceBundle;

public class PmxBpelException extends PmRuntimeException {

    private static final long         serialVersionUID = 1L;
    private static final String COMPONENT_ID = "PVM-BPEL";

    /** The constant Error Codes */
    public interface ErrorCode {

        int BPEL_FAILURE = 127000;
        // Selection failures
        int BPEL_SELECTION_FAILURE = 127001;
        int BPEL_SELECTION = 127002;
        int INVALID_NODE_KIND_EXCEPTION = 127003;
        int BPEL_PROPERTY_REGISTRY_NOT_FOUND = 127004;
        int TYPE_CONVERTER_NOT_FOUND = 127005;
    }

    public PmxBpelException(int errorCode, String formattedMsg, Throwable cause) {
        super(errorCode, formattedMsg, cause);
    }

    public PmxBpelException(int errorCode, Object[] args, Throwable cause) {
        super(errorCode, args, cause);
    }

    /**
     * Callers who give only message arguments get the generic BPEL_FAILURE code, 127000.
     */
    public PmxBpelException(Object[] args, Throwable cause) {
        super(ErrorCode.BPEL_FAILURE, args, cause);
    }

    @Override
    protected String getComponentID() {
        return COMPONENT_ID;
    }

    @Override
    protected ResourceBundle getResourceBundle() {
        // MsgBundle's holder class loads the bundle once, on the first call, and then returns the
        // same instance.
        return MsgBundle.getResourceBundle();
    }

}
