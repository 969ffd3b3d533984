package com.tibco.pvm.api.data.serializer.util.exceptions;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.util.exception.MsgBundle;
import com.tibco.pvm.util.exception.PmCheckedException;

import java.util.ResourceBundle;

/**
 * This exception might be thrown when try to set value to datum; e.g. the set value is not a valid one of datum specification.
 * The exception carries information about what <code>DataType</code> the value specification is and what setting value is.
 *
 */
public class PmValueValidationException
    extends PmCheckedException {
    private static final long serialVersionUID = 1L;
    private static final String COMPONENT_ID = "PVM-CHK";
    /**
     * Codes are looked up in the shared message bundle under the "PVM-CHK" component.
     */
    public interface ErrorCode {
        /** Illegal input value. */
        public static final int INVALID_VALUE = 100299;
    }

    /**
     * The type of the value specification and the rejected value are both kept unchanged, so
     * handlers can report or retry. Either may be null if the caller passed null.
     */
    private final DataType m_dataType;
    private final Object m_invalidValue;
    
    /**
     * Constructor with error code and message args and cause.
     *
     * @param code
     *            the error code.
     * @param args
     *            the message args.
     * @param cause
     *            the causing exception.
     * @param dataType
     *            the data type of the value specification.
     * @param invalidValue
     *            the invalid value.
     */
    public PmValueValidationException (int code,
                                       Object[] args,
                                       Throwable cause,
                                       DataType dataType,
                                       Object invalidValue) {
        // The code, message args and cause go to the base exception, which builds the message from
        // the resource bundle.
        super(code, args, cause);
        this.m_dataType = dataType;
        this.m_invalidValue = invalidValue;
    }
    /**
     * @return the dataType
     */
    public DataType getDataType() {
        return this.m_dataType;
    }
    public Object getInvalidValue() {
        return this.m_invalidValue;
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
