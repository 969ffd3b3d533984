package com.tibco.pvm.infra.api.impl.event;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.event.IpmLifeCycleEvent;

/**
 * View that allows an IpmSession to schedule Events on WorkUnits
 *
 * <BR>
 */
public interface IpmEventScheduler
{	
	/**
	 * schedule process engine event
	 * @param pmContext owning context
	 * @param targetWu target work unit
	 * @param event event to be sent
	 */
	public void scheduleModelEvent(PmContext pmContext, PmWorkUnit targetWu, PmModelEvent event
	, short rqStatus, int ownerInstanceId, Boolean copy);

	/**
	 * schedule process engine event
	 * @param pmContext owning context
	 * @param targetWu target process instance
	 * @param event event to be sent
	 */
	public void scheduleLifeCycleEvent(PmContext pmContext, PmProcessInstance targetWu, IpmLifeCycleEvent event);
	
	public void clearFinalize(PmContext pmContext, PmProcessInstance targetWu);

}
