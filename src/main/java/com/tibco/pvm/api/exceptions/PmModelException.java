package com.tibco.pvm.api.exceptions;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.util.internal.PmContextHolder;
import com.tibco.pvm.util.exception.MsgBundle;
import com.tibco.pvm.util.exception.PmRuntimeException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ResourceBundle;

/**
 * Base class for model exceptions.
 */
public class PmModelException extends PmRuntimeException
{
    /**
     * Subclasses declare their own serialVersionUID as 1, and each one is versioned independently
     * of this value.
     */
    private static final long serialVersionUID = 1;

    /**
     * Subclasses that do not override this method, such as the illegal-structure, attribute and
     * life-cycle exceptions, report under this component.
     */
    private static final String COMPONENT_ID = "PVM-MODEL";

    /**
     * Error codes for PvM model exceptions
     *   Sub domain: core API
     */
    public interface ErrorCode
    {
        /**
         * The object is not valid
         */
        static final int INVALID_OBJECT = 102001;

        /**
         * The object was not found
         */
        static final int OBJECT_NOT_FOUND = 102002;

        /**
         * Two objects in the same context may not exist with the same non-null name or reffKey
         * ARG0: PmWorkUnit workUnit
         * ARG1: CharSequence name (if workUnit)
         * ARG0: PmForgedLink link
         * ARG1: String[2] names1 (if link)
         * ARG2: String[2] names2 
         */
        static final int NON_UNIQUE_OBJECT_NAME = 102003;

        /**
         * Model access violated concurrency rules
         */
        static final int CONCURRENCY_VIOLATION = 102004;

        /**
         * Execution mode is not supported.
         * ARG0: CharSequence Type of PmInstance
         */
        static final int EXEC_MODE_NOT_SUPPORTED = 102005;
        
        /**
         * Activity/Event Behavior can't handle exception.
         * Arg0: CharSequence The Exception class name
         */
        static final int BEHAVIOR_NOT_HANDLE_EXCEPTION = 102006;

        /**
         * The object is of the wrong type.
         */
        static final int WRONG_OBJECT_TYPE = 102007;

        // Attributes
    
        /**
         * Attribute not found.
         * Arg0: Object[] arguments
         * If not array just put in one element array
         */
        static final int ATTRIBUTE_NOT_FOUND = 102101;
    
        /**
         * Attribute already exists
         * ARG0: CharSequence attributeName
         */
        static final int ATTRIBUTE_ALREADY_EXIST = 102102;
    
        /**
         * Could not set attribute value, type mismatch
         * ARG0: CharSequence attribute name
         * ARG1: CharSequence attribute type
         * ARG2: Object value
         */
        static final int SET_VALUE_FAILED = 102103;
            
        /**
         * Could not get attribute value, type mismatch
         * ARG0: CharSequence attribute name
         * ARG1: CharSequence attribute type
         */
        static final int GET_VALUE_FAILED = 102104;
    
        /**
         * System attributes are not updateable. It is not allowed to change the type of a System attribute.
         * ARG0: CharSequence system attribute name
         */
        static final int SYSTEM_ATTRIBUTE_NOT_UPDATEABLE = 102105;
    
        /**
         * System attribute is reserved, you must pick a different name.
         * ARG0: CharSequence supplied attribute name
         */
        static final int SYSTEM_ATTRIBUTE_NAME_RESERVED = 102106;
    
        /**
         * System attributes are not deletable.
         * ARG0: CharSequence system attribute name
         */
        static final int SYSTEM_ATTRIBUTE_NOT_DELETABLE = 102107;

        /**
         * System attributes do not have traits.
         * ARG0: CharSequence system attribute name
         */
        static final int SYSTEM_ATTRIBUTES_DO_NOT_HAVE_TRAITS = 102108;

        /**
         * Failed to serialize attribute data.
         * ARG0: ID of the PvM object.
         * ARG1: java.lang.Exception serialization exception encountered during store
         */
        static final int ATTR_SERIALIZATION_FAILED = 102109;

        /**
         * Failed to deserialize attribute data.
         * ARG0: ID of the PvM object.
         * ARG1: java.lang.Exception serialization exception encountered during build
         */
        static final int ATTR_DESERIALIZATION_FAILED = 102110;

        /**
         * Read-only attributes are not updateable. 
         * ARG0: CharSequence supplied attribute name
         */
        static final int READONLY_ATTRIBUTE_NOT_UPDATEABLE = 102111;

        /**
         * Failed to get the attribute value as raw type.
         * ARG0: every other argument of this exception as string,
         * ARG1: java.lang.Exception serialization exception encountered during build
         */
        static final int GET_RAW_VALUE_FAILED = 102112;

        /**
         * Attribute string exceeds configured size limit.
         * ARG0: attribute name
         * ARG1: size of the string in characters
         */
        static final int EXCEEDED_STRING_SIZE_LIMIT = 102113;

        /**
         * The paged out attribute is not accessible due to internal problems.
         * ARG0: id of the PvM object
         * ARG1: id of the attribute value
         * ARG2: store owner id
         * ARG3: length of the stored data
         * ARG4: java.lang.Exception original exception
         */
        static final int PAGED_OUT_ATTRIBUTE_INACCESSIBLE = 102114;

        // Definitions

        /**
         * Operation not allowed on definition
         * ARG0: CharSequence operation name
         */
        static final int OPERATION_NOT_ALLOWED_ON_DEFINITION = 102301;
    
        /**
         * Cannot create definition from a running instance
         */
        static final int CANNOT_CREATE_DEFINITION_FROM_RUNNING_INSTANCE = 102302;
    
        /**
         * ProcessDefinition lacks root task.
         * Arg0: CharSequence the process name
         */
        static final int ROOT_TASK_TYPE_MISSING = 102303;
        
        /**
         * Definition has instances.
         * Arg0: CharSequence the process name
         */
        static final int DEFINTION_HAS_INSTANCES = 102304;

        /**
         * Cannot spawn a persisted subprocess on a non-final in-memory parent.
         * Arg0: CharSequence the process name
         */
        static final int CANNOT_SPAWN_PERSISTED_SUBPROCESS = 102305;
    
        /**
         * Root Task is not set for an inline subprocess
         * Arg0: CharSequence the adhoc subprocess name
         */
        static final int ROOT_TASK_NOT_SET = 102306;

        /**
        * Cannot copy a Task hierarchy into an ancestor of the original task.
        */
        static final int CANNOT_COPY_ANCESTOR_TASK = 102307;

        /**
         * Non-final in-memory subprocess would be lost.
         */
        static final int NON_FINAL_INEMORY_SUBPROCESS_LOST = 102310;
    
        /**
         * Cannot create definition from instance
         * Arg0: CharSequence the process name
         */
        static final int CANNOT_CREATE_DEFINITION_FROM_INSTANCE = 102398;
    
        /**
         * Operation not allowed on instance
         * ARG0: CharSequence operation name
         */
        static final int INSTANCE_MODIFICATION_NOT_SUPPORTED = 102399;
    
        /**
         * Extender Key already registered on definition
         * ARG0: CharSequence key name
         * ARG1: CharSequence registered value
         * ARG2: CharSequence new value
         */
        static final int EXTENDER_KEY_ALREADY_REGISTERED = 102401;

        /**
             Used when Link from/to values do not match source and target properly
         */
        static final int INVALID_CTRL_FLOW_LINK = 102402;
        
        /**
         * Links' parent must be a common ancestor to their end points
         */
        static final int LINKS_PARENT_MUST_BE_ENDPOINTS_ANCESTOR = 102403;

        
        /**
             The ancestor of a virtual task may not be a multi-instance task.
         */
        static final int VIRTUALS_ANCESTOR_MAY_NOT_BE_MI_TASK = 102450;
        
        /**
         * Cannot instantiate a Task which is not a child of its parent's definition
         * ARG0: CharSequence task definition name
         * ARG1: CharSequence parent instance name
         */
          static final int CAN_ONLY_INSTANTIATE_CHILDREN = 102451;

        // instantiation exceptions for Tasks
          
        /**
         * Event instantiation of task requires an agent event with a task as source
         * ARG0: PmModelEvent event
         */
        static final int EVENT_SOURCE_IS_NOT_AN_INSTANCE = 102452;

        /**
         * The parent of the path starter has not been instantiated
         * ARG0: PmEventInstance pathStarter
         */
        static final int PATH_STARTER_DOES_NOT_HAVE_INSTANTIATED_PARENT = 102453;
    
        /**
         * The operation must be performed on an instance
         */
        static final int OPERATION_MUST_BE_PERFORMED_ON_AN_INSTANCE = 102454;


        /**
         Failed to obtain or create (if necessary) a multi-instance task from multi-instance
         task definition.
        ARG0: PmTaskInstance instanceWhoseInstantiationFailed
        */
          static final int COULD_NOT_FIND_MULTI_INSTANCE_MASTER = 102455;

        /**
           A path starter link does not have enteredBy pointing at a task that is
           the appropriate end point of the link.
           ARG0: PmControlFlowLink enteredByLessLink  
         */
          static final int NO_ENTERED_BY_TASK_FOR_PATH_STARTER_LINK = 102456;

        /**
           An attempt was made to execute a Task with incorrect endpoints.
           ARG0: PmTaskInstance instanceWhoseInstantiationFailed
           ARG1: PmPath path which points to from task
           ARG2: PmControlFlowLink real link that has fromTask's definition stopping it.
         */
          static final int REAL_LINK_DOES_NOT_HAVE_REAL_PREDECESSOR = 102457;


        /**
           Expecting enteredBy to be a real task.
           ARG0: PmTaskInstance instance
           ARG1: PmControlFlowLink link
         */
          static final int TOKENIZED_LINK_HAS_NO_PREDECESSOR = 102458;

    
        /**
        External objects may not send enter events.
        ARG0: PmEventInstance materialized event
         */
        static final int EXTERNAL_OBJECTS_MAY_NOT_SEND_ENTER_EVENTS = 102459;

        /**
          Processes may only send enter events to their root task.
         ARG0: PmEventInstance event1 in the collection
         ARG1: PmEventInstance event2 in the collection
         */
        static final int PROCESSES_MAY_ONLY_SEND_ENTER_EVENTS_TO_ROOT_TASK = 102460;

        /**
         * An attempt was made to remove a WaitList entry from the Model which
         * was thought to have acquired a lock on some wait list task instances.
         * However, there was no such lock.
         */
        static final int CANNOT_REMOVE_WAIT_LOCK = 102700;
        
        
        /**
         *  Cannot promote WaitList task instance, because it is not locked.
         */
        static final int CANNOT_PROMOTE_WAIT_LOCK = 102701;
        
        /**
         * A wait list entry could not be removed from the model.
         */
        static final int CANNOT_REMOVE_WAIT_LIST_ENTRY = 102702;
        
        /**
         *  Module can not be deleted, because it has active (non final status) processes.
         */
        static final int CANNOT_DELETE_MODULE_WITH_ACTIVE_PROCESSES = 102800;
        
        /**
         *  Deployed Module can not be deleted
         */
        static final int CANNOT_DELETE_DEPLOYED_MODULE = 102801;
        
        /**
         *  Module can not be modified, if it is deployed
         */
        static final int MODULE_MUST_BE_UNDEPLOYED = 102802;
    }

    /**
     * This constructor can be used to create a PmModelException
     * whose error message is already formatted
     *
     * @param formattedMsg error message
     * @param cause exception that caused this exception
     * @param source object the exception refers to
     */
    public PmModelException(String formattedMsg, Throwable cause, PmObject source)
    {
        // Error code 0 marks a message that was formatted in advance, where no code lookup
        // applies; the formatted text is passed straight to the base class.
        super(0, formattedMsg, cause);
        m_source = source;
    }

    /**
     * This is the usual path: the message is built later from the bundle, using the component ID,
     * errorCode and msgArgs.
     */
    public PmModelException(int errorCode, Object[] msgArgs, Throwable cause, PmObject source)
    {
        super(errorCode, msgArgs, cause);
        m_source = source;
    }

    /**
     * Use this constructor when the text is already formatted but a real code should still be
     * reported alongside it.
     */
    public PmModelException(String formattedMsg, int errorCode, Throwable cause, PmObject source)
    {
        super(errorCode, formattedMsg, cause);
        m_source = source;
    }

    /**
     * The field is transient because the live model object is not written to the stream;
     * writeObject stores its URI in its place.
     */
    private transient PmObject m_source;

    public PmObject getSource() {
      // This can be null if no source was given, or after deserialization without a
      // PmContextHolder stream or when the URI no longer resolves.
      return m_source;
    }

    /**
     * Subclasses inherit PVM-MODEL unless they override this, as PmDataException does.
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

    // The source is transient; only its URI is written and resolved again on read
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        // Only a flag and the URI are written here. No defaultWriteObject call is made, so any
        // non-transient fields a subclass adds need their own handling.
        if (m_source != null) {
            out.writeBoolean(true);
            // writeUTF is limited to 65535 encoded bytes, so a longer URI makes serialization
            // fail.
            out.writeUTF(m_source.getId().getURI());
        } else {
            out.writeBoolean(false);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The read must mirror writeObject exactly: first the boolean, then the URI only if the
        // boolean is true.
        if (in.readBoolean()) {
            String uri = in.readUTF();
            // readUTF never returns null, so in practice only the stream type decides whether the
            // source is looked up again.
            if (uri != null && in instanceof PmContextHolder) {
                m_source = ((PmContextHolder)in).getContext().findObject(uri);
            }
        }
    }
}
