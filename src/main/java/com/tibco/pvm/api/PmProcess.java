package com.tibco.pvm.api;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.api.util.attr.PmAttribute;

import java.util.Date;
import java.util.List;

/**
 * Common contract of process definitions and instances: root task, tasks, links, priority and
 * creation date.
 */
public interface PmProcess extends PmWorkUnit {

	/**
	 * Gets the root task (container) of this process.
	 * @return root task (container) of this process.
	 */
	PmTask getRootTask(PmContext context);

	/**
	 * Retrieves all {@link PmTask} objects which are part of this process and are of the specified <code>tag</code>.
	 * @param tag tag of tasks to obtain, -1 to ignore tag
	 * @return list of {@link PmTask} objects which are part of this process and match specified criteria.
	 */
	List<PmTask> getTasks(PmContext context, Short tag);

	/**
	 * Retrieves all {@link PmLink} objects which are part of this process and are of the specified <code>tag</code>.
	 * @param tag tag of links to obtain, -1 to ignore tag
	 * @return list of {@link PmLink} objects which are part of this process and match specified criteria.
	 */
	List<PmLink> getLinks(PmContext context, Short tag);

	/**
	 * Access the current priority of the process within the execution system 
	 */
	PmPriority    getPriority(PmContext context);
	
	/**
	 * Set the priority of the process within the execution system (but keep the change isolated)
	 * Note that this does not change the same attribute of the definition process (inherently slow process definition is not updated)
	 */
	void     setPriority(PmContext context,PmPriority value);
	
	/**
	 * Access the current priority of the process within the execution system
	 * This is a convenience function - delegates to getPriority()
	 */
    int       getPriorityInt(PmContext context);
	
	/**
	 * Set the priority of the process within the execution system;
	 * (but keep the change isolated)
	 * The priority is the relative weight the process and all its child tasks have for execution.
	 * This variant is a convenience function delegating to the PmPriority-valued variant of similar name. 
	 *  
	 */
	void      setPriorityInt(PmContext context,int value);

    /**
     * Stored under SysAttr.CREATION_DATE.
     */
    Date getCreationDate(PmContext context);

    /**
     * PRIORITY, CREATION_DATE and TAG resolve to "__Priority", "__CreationDate" and "__Tag".
     */
    public static interface SysAttr extends PmWorkUnit.SysAttr {
    	public static final String PRIORITY = PmWorkUnit.SYS_ATTR_PREFIX + "Priority";
    	public static final String CREATION_DATE = PmWorkUnit.SYS_ATTR_PREFIX + "CreationDate";
    	public static final String TAG = PmWorkUnit.SYS_ATTR_PREFIX + "Tag";
    }
    
    /**
     * Get all indexed attributes in the process.
     */
    @Deprecated
    List<PmAttribute> getAllIndexedAttributes(PmContext context, DataType dataType);
    
    /**
     * Get the controls by name
     */
    <T extends PmControl> List<T> getControlsByName(PmContext context, Class<T> controlType, String controlName);
    
    /**
     * Get process prototype.
     * Note: This function doesn't return arbitrary prototypes 
     * but only prototypes of process definitions. 
     * Will return this process if it is already a process definition, null otherwise.
     * 
     * @return process prototype
     */
    PmProcess getPrototype(PmContext context);
    
    /**
     * By default the version is always 0; implementations that track versions override this.
     */
    default int getVersion(){
    	return (int)0L;
    }
    
    /**
     * By default this does nothing, so getVersion keeps returning 0 unless both methods are
     * overridden.
     */
    default void setVersion(int version){
    	
    }
}
