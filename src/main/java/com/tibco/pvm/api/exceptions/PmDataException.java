package com.tibco.pvm.api.exceptions;

import com.tibco.pvm.util.exception.MsgBundle;
import com.tibco.pvm.util.exception.PmRuntimeException;

import java.util.ResourceBundle;

/**
 * Base class for data exceptions.
 */
public class PmDataException extends PmRuntimeException
{
    private static final long serialVersionUID = 1;

    /**
     * Data errors use their own component ID, which keeps their 1040xx codes in a separate
     * namespace from the 102xxx model codes that share the same message bundle.
     */
    private static final String COMPONENT_ID = "PVM-DATA";

    /**
     * Error codes for data exceptions
     *   Sub domain: core API
     */
    public interface ErrorCode {
        /**
          * Failed to serialize attribute data.
          * ARG0: name of the attribute
          * ARG1: userId
          * ARG2: java.lang.Exception serialization exception 
          *       encountered during store
          */
        static final int SERIALIZATION_ERROR = 104005;

        /**
          * Failed to de-serialize attribute data.
          * ARG0: name of the attribute
          * ARG1: java.lang.Exception serialization exception 
          *       encountered during build
          */
        static final int DESERIALIZATION_ERROR = 104006;

        /**
         * The serialized data does not conform to definition.
         * ARG0: name of the attribute
         * ARG1: java.lang.Exception Exception for any I/O errors 
         *       that occur
         */
        static final int VALIDATION_ERROR = 104007;

        /**
         * Stream for de-serialization must not be null.
         */
        static final int INPUT_STREAM_REQUIRED_FOR_DESERIALIZATION = 104008;

        /**
         * Failed to locate serializer by id.
         * ARG0: id of the serializer
         */
        static final int CANT_FIND_SERIALIZER = 104009;

        /**
         * Serialization and deserialization config information does not match the data stream.
         */
        static final int CONVERSION_ERROR = 104010;
        
        /**
         * Error reading data from data source stream.
         * ARG0: entity-name of the backing store  
         * ARG1: id-field of the backing store
         * ARG2: data field of the backing store
         */
        static final int ERROR_READING_BYTES = 104020;

        /**
         * Error reading PmLob from data source.
         * ARG0: entity-name of the backing store
         * ARG1: id-field of the backing store
         * ARG2: data field of the backing store
         */
        static final int ERROR_READING_BLOB = 104021;

        /**
         * Error reading PmClob from data source.
         * ARG0: entity-name of the backing store
         * ARG1: id-field of the backing store
         * ARG2: data field of the backing store
         */
        static final int ERROR_READING_CLOB = 104022;
    }

    /**
     * The caller picks one of the ErrorCode values and must order args to match the ARGn list
     * documented for that code; cause may be null.
     */
    public PmDataException(int errorCode, Object[] args, Throwable cause) {
        super(errorCode, args, cause);
    }

    @Override
    protected String getComponentID() {
        return COMPONENT_ID;
    }

    @Override
    protected ResourceBundle getResourceBundle() {
        // Model, data and bulk-set exceptions all resolve their text from this one bundle; the
        // component ID together with the code chooses the entry.
        return MsgBundle.getResourceBundle();
    }
}
