/*
 * Turns model and lifecycle events into queued work. Each event first goes to an optional
 * listener, is then attached to the target's ProcessWork, and that ProcessWork is queued with the
 * WorkQueueManager at the master process's priority. The logger, ProcessWorkManager and
 * WorkQueueManager are injected through setters and are dereferenced without checks, while the
 * listener may stay null. Events whose ProcessWork or master process is gone are dropped with a
 * log message.
 */
package com.tibco.pvm.infra.api.impl.event;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmEventListener;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.event.IpmLifeCycleEvent;
import com.tibco.pvm.infra.support.work.WorkQueueManager;
import com.tibco.pvm.infra.util.ProcessWork;
import com.tibco.pvm.infra.util.ProcessWorkManager;
import com.tibco.pvm.util.PmCodeTranslator;

import org.slf4j.Logger;

public class IpmEventSchedulerImpl implements IpmEventScheduler
{
	private Logger logger;
	
	private ProcessWorkManager processWorkManager;
	private WorkQueueManager workQueueManager;
	private PmEventListener eventListener;
	
	public IpmEventSchedulerImpl()
	{
	}
	
	@Override
	public void scheduleModelEvent(PmContext pmContext, PmWorkUnit targetWu, PmModelEvent event, short rqStatus, int ownerActivity, Boolean copy)
	{
		// The listener is told before any check, so it also sees events that are later dropped.
		if (eventListener != null)
		{
			eventListener.onModelEvent(targetWu, event);
		}
		
		ProcessWork processWork = processWorkManager.getProcessWork(pmContext, targetWu);					
		if (processWork != null)
		{
		    PmProcessInstance mp = processWork.getMasterProcess();
		    // A ProcessWork with no master process counts as deleted, so the event is neither
		    // attached nor queued.
		    if (mp == null) {
		        logger.warn(String.format("Event %s not scheduled, Process %s has been deleted", event, processWork.getQueueId()));
                return;
		    }
			if (logger.isTraceEnabled())
			{
				// For a process the primary id is the process id; for other work units the owner
				// id names the process.
				long processId = (targetWu.getObjectSpace() == PmObjectSpace.PROCESS)
						? targetWu.getId().getPrimaryId()
						: targetWu.getId().getOwnerId();
				logger.trace(String.format("Scheduling ModelEvent on Process[id: %d]",
						processId));
			}
			
			// The cast requires every model event passed in to also be a PmObjectEvent, or a
			// ClassCastException is thrown.
			processWork.scheduleEvent(pmContext, targetWu, (PmObjectEvent)event, rqStatus, 0, copy);
			
			// An override priority wins when set, e.g. an override of 5 queues at 5 whatever the
			// base priority; otherwise the base priority is narrowed to short.
			Integer priority = mp.getOverridePriorityInt(pmContext);
			short pri = priority == null
				? (short) mp.getPriorityInt(pmContext)
				: priority.shortValue();
			// Model events are always queued with request type 103.
			workQueueManager.scheduleWork(processWork, pri, (short) 103);
		}
		else
		{
			logger.warn(String.format("Event %s not scheduled, WorkUnit %s has been deleted", event, targetWu.getId()));
		}
	}

	@Override
	public void scheduleLifeCycleEvent(PmContext pmContext, PmProcessInstance targetProc, IpmLifeCycleEvent event)
	{
		if (eventListener != null)
		{
			eventListener.onLifecycleEvent(targetProc, event);
		}
		
		ProcessWork processWork = processWorkManager.getProcessWork(pmContext, targetProc);
		if (processWork != null)
		{		
			PmProcessInstance mp = processWork.getMasterProcess();
            if (mp == null) {
                logger.warn(String.format("Event %s not scheduled, Process %s has been deleted", event, processWork.getQueueId()));
                return;
            }
			// The code translator comes from the context, so tracing is skipped when pmContext is
			// null.
			if (logger.isTraceEnabled() && pmContext != null)
			{
				PmCodeTranslator eventTrans = pmContext.getCodeTranslator(PmCodeTranslator.Type.LIFECYCLE_EVENT);
				logger.trace(String.format("Scheduled LifeCycle Event '%s' on Process: %s",
						eventTrans.fromCode(event.getEventCode()),
						targetProc.getName(pmContext)));
			}
			
			// For example, code 32 gives request 110, while an unlisted code such as 2 falls to
			// 103.
			int eventCode = event.getEventCode();
			short request;
			// map the lifecycle event code to the work request type
			switch (eventCode)
			{
				case 1:
					request = 101;
					break;
					
				case 16:
				case 32:
				case 64:
					request = 110;
					break;
					
				default:
					request = 103;
					break;
			}
			
			// The event's own priority goes where model events pass rqStatus, and copy is always
			// false here.
			processWork.scheduleEvent(pmContext, targetProc, event, event.getPriority(), 0, false);
			
			Integer priority = mp.getOverridePriorityInt(pmContext);
			short pri = priority == null
				? (short) mp.getPriorityInt(pmContext)
				: priority.shortValue();
			workQueueManager.scheduleWork(processWork, pri, request);
		}
		else
		{
			// Unlike model events, a dropped lifecycle event is logged only at trace level.
			if (logger.isTraceEnabled() && pmContext != null)
			{
				PmCodeTranslator eventTrans = pmContext.getCodeTranslator(PmCodeTranslator.Type.LIFECYCLE_EVENT);
				logger.trace(String.format("LifeCycle Event '%s' not scheduled, Process %s has been deleted",
						eventTrans.fromCode(event.getEventCode()),
						targetProc.getId()));
			}
		}
	}

	@Override
	public void clearFinalize(PmContext pmContext, PmProcessInstance targetWu)
	{
		ProcessWork processWork = processWorkManager.getProcessWork(pmContext, targetWu);
		if (processWork != null)
		{
			processWork.clearFinalize(pmContext, targetWu);
		}
	}

	
	public void setEventListener(PmEventListener eventListener)
	{
		this.eventListener = eventListener;
	}

	public void setWorkQueueManager(WorkQueueManager workQueueManager)
	{
		this.workQueueManager = workQueueManager;
	}

	public void setProcessWorkManager(ProcessWorkManager processWorkManager)
	{
		this.processWorkManager = processWorkManager;
	}

	public void setSystemLogger(Logger logger)
	{
		this.logger = logger;
	}
}
