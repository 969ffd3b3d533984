/*
 * Defines the unchecked exception of the XML data exchange code: each instance carries a numeric
 * code from ErrorCode, optional message arguments and an optional cause, all handed to
 * PmRuntimeException, and the two overridden hooks give that base class the component id "PVM-XML"
 * and the resource bundle supplied by MsgBundle.
 */
package com.tibco.pvm.dataexch.xml.util.exceptions;

import com.tibco.pvm.infra.dataexch.xml.config.MsgBundle;
import com.tibco.pvm.util.exception.PmRuntimeException;

import java.util.ResourceBundle;

/**
 * This is the runtime exception that will be thrown by the PVM XML
 * components.
 */
public class PmxException extends PmRuntimeException {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Codes run consecutively from 106000 to 106032; callers also pass bare numbers, as
     * PmxCatalogResolver passes 106020, which is LOAD_SCHEMA_ERROR, so a renumbering has to cover
     * those call sites too.
     */
    public static interface ErrorCode {

        public static final int XML_SCHEMA_RESOLUTION_ERROR = 106000;

        public static final int XML_VALIDATION_ERROR = 106001;

        public static final int XML_SERIALIZATION_ERROR = 106002;

        public static final int XML_DESERIALIZATION_ERROR = 106003;

        public static final int XPATH_COMPILATION_ERROR = 106004;
        
        public static final int XPATH_EVALUATION_ERROR = 106005;
        
        public static final int XML_SCHEMA_VALIDATION_ERROR = 106006;        
        
        public static final int DATA_ENV_ALREADY_DEFINED = 106007;
        
        public static final int SCHEMA_NOT_REGISTERED = 106008;
        
        public static final int NAMESPACE_CONTEXT_NOT_PROVIDED = 106009;

        public static final int DATA_ENV_NOT_FOUND = 106010;
        
        public static final int METABRIDGE_SCHEMA_LOAD_ERROR = 106011;
        
        public static final int UNSUPPORTED_VALUE_FOR_THIS_TYPE = 106012;
        
        /**
         * DATE_ERROR, NEGATIVE_MINUTES_IN_DATE and NUMBER_GREATER_THAN_100 are raised by
         * IpmxDateUtility while formatting time zone offsets.
         */
        public static final int DATE_ERROR = 106013;

        public static final int NEGATIVE_MINUTES_IN_DATE = 106014;

        public static final int NUMBER_GREATER_THAN_100 = 106015;

        public static final int XML_DATA_RETRIEVAL_EXCEPTION = 106016;
        
        public static final int EXPR_EVALUATION_ERROR = 106017;
        
        public static final int EXPR_CREATION_ERROR = 106018;
        
        public static final int EXPR_UNSUPPORTED_ERROR = 106019;
        
        public static final int LOAD_SCHEMA_ERROR = 106020;

        public static final int SCHEMA_COULD_NOT_BE_REGISTERED = 106021;

        public static final int APPLICATION_ALREADY_REGISTERED = 106022;

        public static final int DATA_ENV_LOCKED = 106023;
        
        public static final int DATATYPE_NOT_FOUND = 106024;
        
        public static final int INVALID_NAMESPACE = 106025;

        public static final int XSLT_PREPARE_ERROR = 106026;

        public static final int XSLT_TRANSFORMATION_ERROR = 106027;
        
        public static final int DIFFERENT_TYPES = 106028;
        
        public static final int DIFFERENT_RESTRICTIONS = 106029;
        
        public static final int DIFFERENT_TYPE_NAMES = 106030;
        
        public static final int INCOMPATIBLE_TYPES = 106031;
        
        public static final int ELEMENT_NOT_FOUND = 106032;

    }

    private static final String componentId = "PVM-XML";

    /**
     * Arguments and cause may both be null; IpmxDateUtility passes null for each.
     */
    public PmxException(int errorCode, Object[] args, Throwable cause) {
        super(errorCode, args, cause);
    }

    @Override
    protected String getComponentID() {
        return componentId;
    }

    @Override
    protected ResourceBundle getResourceBundle() {
        // MsgBundle loads its bundle, named after MsgBundle's own class, once on first use through
        // a holder class and returns that same instance on every call.
        return MsgBundle.getResourceBundle();
    }
 
}
