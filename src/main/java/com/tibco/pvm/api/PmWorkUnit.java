package com.tibco.pvm.api;

import com.tibco.pvm.api.event.PmEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmPriority;

import java.util.Date;

/**
 * Defines <i>control unit</i> PVM abstraction. This unit represents a task or a link in a process.
 */
public interface PmWorkUnit extends PmModelObject {

	/**
	 * Narrows getId to PmWuId, which adds execution mode and instance flags.
	 */
	PmWuId  getId();
	
	/**
	 * Retrieves the owning process instance.
	 */
	PmProcess getProcess(PmContext context);
	
	/**
	 * Retrieves the module assigned to this work unit. This is the module assigned to the owning process definition.
	 * <li> null if the owning process definition does not have a module assigned.
	 */
	PmModule getModule(PmContext context);

    /**
     * Retrieves the module that owns this work unit via its name/version (if any). 
     * @param context PVM context
     * @return the module (null) if there is no live module.
     */
    PmModule getOwnerModule(PmContext context);
    
	/**
	 * Queries the start date of the work unit.
	 */
	Date getStartDate(PmContext context);
	/**
	 * Stamp the startDate
	 */
	void stampStartDate(PmContext context);
		
	/**
	 * Queries the end date of the work unit.
	 */
	Date getCompletionDate(PmContext context);
	/**
	 * Stamp the completionDate
	 */
	void stampCompletionDate(PmContext context);

	/**
	 * Gets the meta-state of the {@link PmWorkUnit}
	 */
	short getState(PmContext context);
	
	/**
	 * Queries if the work unit is done.
	 * @return true if the status of the workunit is PmTaskClassAccess.DONE
	 */
	boolean isFinished(PmContext context);
	
	/**
	 * Sets the meta-state of the {@link PmWorkUnit}
	 */
	void setState(PmContext context,short status);
	
	/**
	 * Checks the behavior's type against someBehaviorClass without invoking the behavior.
	 */
	boolean isBehaviorInstanceof(PmContext context, Class someBehaviorClass);
	
	/**
	 * Synchronous invocation (within the context of calling thread) of the 
	 * behavior event-method
	 */
	Object invokeModelEvent(PmContext context,PmModelEvent evt);
	
	/**
	 * Asynchronous scheduling of the model event. Notice: the rules around scheduling are 
	 * different for Tasks and Processes
	 */
	void scheduleModelEvent(PmContext context,PmModelEvent evt);
	
	/**
	 * Synchronous switch between above two
	 */
	void scheduleModelEvent(PmContext context,PmModelEvent evt,Boolean synchronous);

	/**
	 * priority-aware asynchronous scheduling
	 */
	void scheduleModelEvent(PmContext context,PmModelEvent evt,PmPriority priority);
	
	/**
	 * Synchronous switch between above two
	 */
	void scheduleModelEvent(PmContext context,PmModelEvent evt,PmPriority priority,Boolean synchronous);
	
	/**
	 * Used by the engine to report exceptions that happened during scheduleModelEvent - only asynchronous case!
	 * The user BEHAVIOR code is responsible for delegating to the ownerControl(controlled work unit),
	 * if any. For semantics see PmBehavior.delegateUnhandledException
	 */
	@Deprecated
    public void delegateUnhandledException(PmContext context,
			PmWorkUnit source, PmEvent event, Exception e);

	/**
	 * Delete the control unit. The control unit must not be connected.
	 */
	void delete(PmContext context);
	
	

	/**
	 * STATE, START_DATE and COMPLETION_DATE resolve to "__State", "__StartDate" and
	 * "__CompletionDate".
	 */
	interface SysAttr extends PmModelObject.SysAttr {
    	public static final String STATE = PmWorkUnit.SYS_ATTR_PREFIX + "State";
    	public static final String START_DATE = PmWorkUnit.SYS_ATTR_PREFIX + "StartDate";
    	public static final String COMPLETION_DATE = PmWorkUnit.SYS_ATTR_PREFIX + "CompletionDate";
    }
    
    /**
     * Each subtype narrows this return type to itself.
     */
    PmWorkUnit getPrototype(PmContext context);
	
}
