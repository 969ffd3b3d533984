/*
 * Defines the unchecked exception type for the system component, identified by an integer error
 * code, optional message arguments and an optional cause. The nested interface groups the codes
 * callers pass to the single constructor, which forwards all three values to PmRuntimeException.
 * The two overridden protected hooks give every instance the same component identifier and the
 * shared MsgBundle resource bundle, so all instances of this class report under one component id
 * and draw on the same bundle whatever code they carry.
 */
package com.tibco.pvm.system.util.exceptions;

import com.tibco.pvm.util.exception.MsgBundle;
import com.tibco.pvm.util.exception.PmRuntimeException;

import java.util.ResourceBundle;

public class PmSystemException extends PmRuntimeException {

    /**
     * Fixed serialization version, since the exception type inherits Serializable through
     * Throwable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Identifier returned by getComponentID for every instance, so all codes below share one
     * component tag.
     */
    private static final String COMPONENT_ID = "PVM-SYS";
    
    /**
     * This interface defines the list of error codes that can be issued
     * by this component.
     */
    public static interface ErrorCode {
        
        /**
         * Fields in an interface are implicitly public, static and final, so each code is a
         * compile-time constant usable as PmSystemException.ErrorCode.NAME; each value below is
         * distinct.
         */
        final int UNABLE_TO_CREATE_SYSTEM_FORGE_ERROR                   = 100001;
        
        /**
         * Codes in the 1001xx range cover configuration loading, class and attribute checks,
         * service start-up and engine lifecycle commands.
         */
        final int ERROR_LOADING_CONFIGURATION                           = 100101;

        final int ERROR_VALIDATING_CONFIGURATION                        = 100204;
        
        final int CLASS_VALIDATION_ERROR                                = 100103;
        final int CLASS_MISMATCH_ERROR                                  = 100104;
        final int ATTRIBUTE_CREATION_ERROR                              = 100105;

        final int UNSUPPORTED_ENVIRONMENT_CONTEXT                       = 100106;

        final int START_SERVICE_ERROR                                   = 100107;
        
        final int ERROR_STARTING_ENGINE                                 = 100108;
        final int ENGINE_NOT_BOUND_TO_GROUP                             = 100109;
        final int CANNOT_REBIND_ACTIVE_ENGINE                           = 100110;
        final int ERROR_RESUMING_ENGINE                                 = 100111;
        final int ERROR_STOPPING_ENGINE                                 = 100112;
        final int ERROR_SUSPENDING_ENGINE                               = 100113;
        final int ERROR_EXEC_ENGINE_CMD                                 = 100114;

        /**
         * Database access, schema version and group or engine topology failures continue the
         * 1001xx range from 100120.
         */
        final int DB_RESOURCE_UNACCESSIBLE                              = 100120;
        final int CONNECTION_PROVIDER_RESOURCE_UNACCESSIBLE             = 100121;
        final int REQUIRED_DB_TABLES_DNE                                = 100130;
        final int UNABLE_TO_DETERMINE_SCHEMA_VERSION                    = 100131;
        final int INCOMPATIBLE_SCHEMA_VERSION                           = 100132;
        final int GROUP_MISMATCH                                        = 100140;
        final int SINGLETON_SYS_CANNOT_START_DIST_ENGINE                = 100141;
        final int DISTRIBUTED_SYS_CANNOT_START_SINGLETON_ENGINE         = 100142;
        
        /**
         * The 1002xx range covers type and serializer registration.
         */
        final int TYPE_ALREADY_REGISTERED                               = 100201;
        final int TYPE_NOT_REGISTERED                                   = 100202;
        final int SERIALIZER_NOT_REGISTERED                             = 100203;
        
        /**
         * The 1003xx range covers module deployment and group management.
         */
        final int MODULE_NOT_DEPLOYED                                   = 100301;
        final int DEFINITIONS_MODULE_NOT_DEPLOYED                       = 100302;
        final int MODULE_ALREADY_DEPLOYED                               = 100303;
        final int CANNOT_DELETE_ACTIVE_MODULE                           = 100304;
        final int CANNOT_UNDEPLOY_MODULE_WITH_PROCESS_INSTANCES         = 100305;
        final int DEPLOYED_OBJECT_CANNOT_BE_MODIFIED                    = 100306;        
        final int MODULE_DOES_NOT_EXIST                                 = 100307;
        final int CANNOT_CREATE_INSTANCE_FROM_DISABLED_DEF              = 100308;
        final int CANNOT_DELETE_GROUP_WITH_DEPLOYED_MODULES             = 100309;
        final int CANNOT_DELETE_SINGLETON_GROUP                         = 100310;
        final int GROUP_ALREADY_EXISTS                                  = 100311;
        final int COMPILED_DEFINITION_NOT_LOADED                        = 100312;
        final int COMPILED_MODULE_NOT_LOADED                            = 100313;
        final int ONLY_ONE_SINGLETON_GROUP_PER_DOMAIN                   = 100314;
        final int GROUP_CREATION_ERROR                                  = 100315;
        
        /**
         * Object serialization and deserialization failures use 100350 and 100351.
         */
        final int OBJ_SERIALIZATION_ERROR                               = 100350;
        final int OBJ_DESERIALIZATION_ERROR                             = 100351;

        /**
         * The 1005xx range covers service lookup and service failures.
         */
        final int SERVICE_NOT_FOUND                                     = 100501;
        final int SERVICE_ERROR                                         = 100502;
 
    }
    
    /********************************/
    /********* Constructors *********/
    /********************************/    

    public PmSystemException(int errorCode, Object[] msgArgs, Throwable cause) {
        // Code, arguments and cause are passed through unchanged; this constructor adds no checks
        // of its own.
        super(errorCode, msgArgs, cause);
    }
    
    
    /*****************************************/
    /********* Overridden Superclass *********/
    /*****************************************/
    
    @Override
    protected String getComponentID() {
        // Returns the same constant for every instance, whatever error code it carries.
        return COMPONENT_ID;
    }

    @Override
    protected ResourceBundle getResourceBundle() {        
        // Returns whatever bundle MsgBundle.getResourceBundle supplies; this class keeps no bundle
        // of its own.
        return MsgBundle.getResourceBundle();
    }
    
}
