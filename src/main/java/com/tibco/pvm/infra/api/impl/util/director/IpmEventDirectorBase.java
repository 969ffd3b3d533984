/*
 * Routes engine events to the behaviors of their target work units. Model events go to the
 * target's behavior as enter, exit, eval, event-error resolution or generic handling, unless an
 * interceptor vetoes them. Life cycle events change a process instance's status around a call into
 * its process behavior. Some of those codes are first pushed depth-first into inline subprocesses.
 * A life cycle event that leaves the process at status 500 or higher, other than the finalize
 * event itself, queues a finalize event through the shared scheduler. Monitors are notified before
 * and after each event, with a stack of model events kept between those two calls.
 */
package com.tibco.pvm.infra.api.impl.util.director;

import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.behavior.PmBehavior;
import com.tibco.pvm.api.behavior.PmProcessBehavior;
import com.tibco.pvm.api.behavior.handler.PmEventErrorHandler;
import com.tibco.pvm.api.event.PmEventError;
import com.tibco.pvm.api.event.PmEventListener;
import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.session.PmSessionFactory;
import com.tibco.pvm.api.transaction.PmTxType;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.infra.api.event.IpmEventMonitor;
import com.tibco.pvm.infra.api.event.IpmLifeCycleEvent;
import com.tibco.pvm.infra.api.impl.event.IpmEventScheduler;
import com.tibco.pvm.infra.api.impl.event.IpmLifeCycleEventFactory;
import com.tibco.pvm.infra.api.impl.util.IpmStackTraceService;
import com.tibco.pvm.infra.api.util.IpmLinkTracker;
import com.tibco.pvm.infra.api.util.IpmSuccessorHolder;
import com.tibco.pvm.infra.api.util.director.IpmEventDirector;
import com.tibco.pvm.infra.api.util.lifecycle.IpmLifeCycleDelagator;
import com.tibco.pvm.infra.support.work.impl.IpmLifeCycleValidator;
import com.tibco.pvm.infra.system.util.IpmSysAccessor;
import com.tibco.pvm.util.PmCodeTranslator;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * The EventDirector dispatches life cycle events and model events to work units.
 * When a life cycle event leaves a process in a completed or later state, a
 * finalize event is scheduled for it.
 */
public abstract class IpmEventDirectorBase implements IpmEventDirector {

	/**
	 * Injected by setSystemLogger. Model-event handling, error resolution and the monitor hooks
	 * log through it without a null check, so it must be set before dispatch.
	 */
	protected Logger LOG;
	/**
	 * Receives scheduled life cycle events, including the finalize events that handleEvent queues.
	 * scheduleLifeCycleEvent calls it unguarded, whereas _finalizeProcess tolerates null.
	 */
	protected IpmEventScheduler m_eventScheduler;
	/**
	 * Null while no model monitor is registered. It is created on first add and reset to null when
	 * the last monitor is removed, so a null check means "none".
	 */
	private List<IpmEventMonitor<PmModelEvent>> modelEventMonitors;
	/**
	 * Follows the same null-means-empty rule as the model monitor list.
	 */
	private List<IpmEventMonitor<PmLifeCycleEvent>> lifeCycleEventMonitors;
	/**
	 * Optional; when set, it is updated each time a task sends event code 1 to a link.
	 */
	private IpmLinkTracker linkTracker;
	/**
	 * Optional source of per-code model event interceptors, which can veto dispatch.
	 */
	private IpmEventInterceptorManager eventInterceptorManager;
	/**
	 * Becomes true once any monitor is added, and false again only after both monitor lists have
	 * dropped back to null.
	 */
	private boolean monitorEnabled;
	private IpmSysAccessor sysAccessor;
	/**
	 * System-user context created lazily by getContext and reused afterwards.
	 */
	private PmContext sessionContext;
	private PmEventListener eventListener;

	@Override
    public void scheduleLifeCycleEvent(PmContext context, PmProcessInstance process,
            IpmLifeCycleEvent event)
    {
    	m_eventScheduler.scheduleLifeCycleEvent(context, process, event);
    }

	@Override
    public void setEventListener(PmEventListener eventListener) {
        this.eventListener = eventListener;
    }

	@Override
    public PmEventListener getEventListener() {
        return eventListener;
    }

	/**
	 * Builds a trace line of the form "action: event - source -> target". The event text starts as
	 * the numeric code and is replaced by the model-event translator's type when a context is
	 * given. A null source prints as "source". If any lookup throws, the line is rebuilt with
	 * "source" and the target's id, or with "target" when the target is null.
	 */
	static protected String generateDebugMessage(PmContext ctx, PmWorkUnit target, PmModelEvent mEvent, String action) {
    	PmWorkUnit wu = (PmWorkUnit) mEvent.getSource();
		String eventString = String.valueOf(mEvent.getEventCode());
		try {
			if (ctx != null)
				eventString = ctx.getCodeTranslator(PmCodeTranslator.Type.MODEL_EVENT).getType().toString();
			String sourceName = (wu != null) ? wu.getName(ctx) : "source";
			return String.format("%s: %s - %s -> %s", action, eventString, sourceName, target.getName(ctx));
		}
		catch (Exception e) {
			String targetVal = target == null ? "target" : target.getId().toString();
			return String.format("%s: %s - %s -> %s", action, eventString, "source", targetVal);
		}
    }

	/**
	 * dispatch PmLifeCycleEvent and PmModelEvent to work units
	 */
	@Override
    public Object handleEvent(PmContext context, PmWorkUnit target, PmObjectEvent event) {
		// Model events go straight to handleModelEvent. Life cycle events assume the target is a
		// process instance, and the cast fails for any other work unit.
		Object result = null;
		switch (event.getEventType())
		{
		case MODEL:
			result = handleModelEvent(context, target, (PmModelEvent)event);
			break;
		case LIFECYCLE:
			PmProcessInstance process = (PmProcessInstance) target;
			int eventCode = event.getEventCode();
			// These are the codes that createSubprocessEvent maps to SUSPEND, RESUME and CANCEL.
			// Only they are first propagated to inline subprocesses; every other code updates this
			// process alone.
			if(eventCode == 3
					|| eventCode == 2
					|| eventCode == 4
					|| eventCode == 16){
				result = propagateLifeCycleEvent(context, process, (PmLifeCycleEvent)event);
			} else {
				result = handleProcessLifeCycleEvent(context, process, (PmLifeCycleEvent) event);
			}
			// Status is read after handling, so it reflects the transition just made. Example: a
			// code-16 event leaves the process at 500 or more, so a 2000 event is queued. When
			// that event comes back through here, handleProcessLifeCycleEvent finalizes the
			// process, and the 2000 check stops it queuing another.
			short status = process.getLifeCycleStatus(context);
			// 2000 is the finalize event code; statuses from 500 on are final
			if (event.getEventCode() != 2000 && (status >= 500))
			{
				IpmLifeCycleEvent finalize = IpmLifeCycleEventFactory.newEvent(2000, process, status, null);
				scheduleLifeCycleEvent(context, process, finalize);
			}
			break;
		default:
			throw new AssertionError("UNKNOWN EVENT TYPE USED IN SWITCH: " + event.getEventType());
		}
		return result;
	}

    /* handle model event */
    protected Object handleModelEvent(PmContext context, PmWorkUnit target, PmModelEvent event)
    {
    	// Returns the behavior's result, or null when an interceptor vetoes the event. The
    	// interceptor for the event code, if any, is consulted first, and a false return from it
    	// skips dispatch entirely. Otherwise codes 1, 3, 2 and 30 select enter, exit, eval and
    	// error resolution; any other code goes to the behavior's generic handleModelEvent.
    	if (LOG.isTraceEnabled()) {
    		LOG.trace(generateDebugMessage(context, target, event, "HANDLING"));
    	}
        Object status = null;
        boolean processEvent = true;
        int code = event.getEventCode();
        if (eventInterceptorManager != null) {
        	IpmModelEventInterceptor interceptor = eventInterceptorManager.getModelEventInterceptor(code);
        	if (interceptor != null) {
        		processEvent = interceptor.interceptEvent(context, target, event);
        	}
        }
        PmBehavior behavior = (PmBehavior) target.getObjectType(context).getBehavior();
        if (processEvent) {
	        switch (code)
	        {
	        default:
	        	status = behavior.handleModelEvent(context, target, event);
	        	break;
	        case 1:
	            // The source is recorded as having entered this target. When the source is a task
	            // and the target a link, the link tracker is updated from the task before the
	            // behavior's enter runs.
	            PmWorkUnit source = (PmWorkUnit) event.getSource();
	            if (source instanceof IpmSuccessorHolder)
	                ((IpmSuccessorHolder) source).addEnteredSuccessor(target);
	            if (linkTracker != null)
	            	if (source.getObjectSpace() == PmObjectSpace.TASK && target.getObjectSpace() == PmObjectSpace.LINK)
	            		linkTracker.updateFromTask((PmLink)target, (PmTask)source);
	            status = behavior.enter(context, target, event);
	            break;
	        case 3:
	        	status = behavior.exit(context, target, event);
	        	break;
	        case 2:
	            status = behavior.eval(context, target, event);
	            break;
	        case 30:
	            // Code 30 carries a PmEventError as its data. The result is the life cycle action
	            // chosen by whichever error handler accepts it.
	            PmEventError eventError = (PmEventError)event.getData();
	            status = resolveEventError(context, behavior, target, eventError);
	        	break;
	        }
        }
        return status;
    }

    /*
     * set lifecycle status <br>
     * call system lifecycle implementation (PmProcess or PmTask implementation) <br>
     * if an exception occurs, rollback to previous status (a failing event still takes its new status) <br>
     * otherwise set the status for the new status of the event
     */
    /* handle lifecycle event */
    private boolean handleProcessLifeCycleEvent(PmContext context, PmProcessInstance process,
            PmLifeCycleEvent event)
    {
    	// Only processes implementing IpmLifeCycleDelagator have their status changed here; for
    	// any other process nothing happens and false is returned. Code 1000 just sets the new
    	// status and code 2000 finalizes. Neither calls the behavior's handleLifeCycleEvent.
    	PmProcessBehavior behavior = (PmProcessBehavior) process.getObjectType(context)
                .getBehavior();

        if (process instanceof IpmLifeCycleDelagator) {
			IpmLifeCycleDelagator delegate = (IpmLifeCycleDelagator) process;
	        if (event.getEventCode() == 1000) {
	            delegate.setLifeCycleStatus(context, event.getNewStatus());
	            return true;
	        } else if (event.getEventCode() == 2000) {
	            _finalizeProcess(context, behavior, process);
	            return true;
	        }
	        try {
	        	// The transitioning status is set before the behavior runs, so the behavior sees
	        	// the process mid-transition. If the behavior returns false, the process is left
	        	// in that transitioning status and false is returned.
	        	delegate.setLifeCycleStatus(context, event.getTransitioningStatus());
	            boolean done = behavior.handleLifeCycleEvent(context, process, event);
	            if (!done)
	                return false;
	            delegate.setLifeCycleStatus(context, event.getNewStatus());
	            return true;
	        } catch (RuntimeException rte) {
	            // Code 64 is the one createSubprocessEvent maps to FAIL. Its exception is
	            // swallowed and true returned, while every other code restores the previous status
	            // and rethrows.
	            if (event.getEventCode() == 64) {
	            	delegate.setLifeCycleStatus(context, event.getNewStatus());
	                return true;
	            } else {
	            	delegate.setLifeCycleStatus(context, event.getPreviousStatus());
	                throw rte;
	            }
	        }
        }
        return false;
    }

    /**
     * Propagate the lifecycle event to all subprocess. It has to be recursive for nested subprocesses.
     * */
    private boolean propagateLifeCycleEvent(PmContext context, PmProcessInstance process, PmLifeCycleEvent event) {
    	// Children are handled before their parent, depth first. Each inline subprocess still
    	// below 500, whose current status the validator accepts for this code, gets its own copy
    	// of the event, and recursion carries it on to that subprocess's inline subprocesses. The
    	// children's results are ignored; the return value is the parent's own handling result.
    	List subprocesses = process.getSubProcesses(context, PmProcessInstance.SubProcessType.INLINE);
    	PmLifeCycleEvent subEvent;
    	for(Iterator iter = subprocesses.iterator(); iter.hasNext();) {
    		PmProcessInstance subprocess = (PmProcessInstance)iter.next();
    		short status = subprocess.getLifeCycleStatus(context);
    		if (status < 500 && IpmLifeCycleValidator.acceptsLifeCycleEvent(status, event.getEventCode())) {
    			subEvent = createSubprocessEvent(event, subprocess, status);
    			propagateLifeCycleEvent(context, subprocess, subEvent);
    		}
    	}
    	return handleProcessLifeCycleEvent(context, process, event);
    }

    /**
     * Rebuilds the parent's event for one subprocess. It turns the code back into a life cycle
     * action and pairs it with the subprocess's current status and the parent's event data.
     */
    private static  PmLifeCycleEvent createSubprocessEvent( PmLifeCycleEvent event,  PmProcessInstance subprocess,  short status) {
        PmLifeCycle.Action action = null;
        switch(event.getEventCode()) {
            case 1: action = PmLifeCycle.Action.START;break;
            case 2: action = PmLifeCycle.Action.SUSPEND;break;
            case 3: action = PmLifeCycle.Action.SUSPEND;break;
            case 4: action = PmLifeCycle.Action.RESUME;break;
            case 8: action = PmLifeCycle.Action.RESTART;break;
            case 16: action = PmLifeCycle.Action.CANCEL;break;
            case 32: action = PmLifeCycle.Action.COMPLETE;break;
            case 64: action = PmLifeCycle.Action.FAIL;break;
        }
        PmLifeCycleEvent subEvent = IpmLifeCycleEventFactory.newEvent(action, subprocess, status,event.getData());
        return subEvent;
    }

   /* 
    * Once a process is marked as COMPLETED, FAULTED or TERMINATED,<br>
	* finalize it and clear all of its entries in event scheduler
	*/
	@Override
	public boolean afterLifeCycleEvent(PmContext context, PmProcessInstance process, PmLifeCycleEvent event) {
		// Codes below 16 and the finalize code 2000 return false untouched. For the rest, the
		// process is finalized inside its own NON_XA transaction. Any throwable rolls that
		// transaction back, is logged and yields false instead of being rethrown.
		int eventCode = event.getEventCode();
		if (eventCode < 16 || eventCode == 2000)
			return false;
		PmProcessBehavior behavior = (PmProcessBehavior) process.getObjectType(context).getBehavior();
		try {
			context.getTransactionManager(PmTxType.NON_XA).startTransaction();
			_finalizeProcess(context, behavior, process);
			context.getTransactionManager(PmTxType.NON_XA).commitTransaction();
		} catch (Throwable th) {
			rollbackBlock(context, "finalizeProcess");
			context.getSysContext().getLogger().error("Uncaught Exception in Process Finalization", th);
			return false;
		}
		return true;
	}

	protected void _finalizeProcess(PmContext context, PmProcessBehavior behavior, PmProcessInstance process) {
		// Uses the context's logger rather than the injected field, so finalization logs even when
		// no system logger was set.
		Logger LOG = context.getSysContext().getLogger();
		if (LOG.isTraceEnabled())
			LOG.trace("Finalizing Process: " + process.getId());
		try {
			// The scheduler's finalize entry is cleared only after finalize succeeds. An exception
			// skips the clear and goes to the behavior's uncaught-exception handler, with the
			// process passed twice, and is not rethrown.
			behavior.finalize(context, process);
			if (m_eventScheduler != null)
				m_eventScheduler.clearFinalize(context, process);
		} catch (Exception unhandledException) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Error finalizing Process", unhandledException);
			}
			behavior.handleUncaughtException(context, process, process, null, unhandledException);
		}
	}

    /**
     * The target's own behavior handles the error if it implements PmEventErrorHandler. Otherwise
     * a non-process target defers to its process's behavior, and the process becomes the target
     * passed to the handler. Example: a task without a handler, under a process with one, gets the
     * process handler's answer. A process without a handler gets FAIL directly.
     */
    private PmLifeCycle.Action resolveEventError(PmContext ctx, PmBehavior behavior, PmWorkUnit target, PmEventError eventError) {
    	PmEventErrorHandler errorHandler = null;
    	if (behavior instanceof PmEventErrorHandler) {
    		errorHandler = (PmEventErrorHandler) behavior;
    	}
    	else if (!(target instanceof PmProcess)) {
    		LOG.warn(String.format("[%s - %s] does not handle event errors, delegating to process", target.getName(ctx), target.getId().getObjectSpace()));
    		target = target.getProcess(ctx);
    		PmBehavior processBehavior = (PmBehavior) target.getObjectType(ctx).getBehavior();
    		if (processBehavior instanceof PmEventErrorHandler) {
    			errorHandler = (PmEventErrorHandler) processBehavior;
    		}
    	}
    	if (errorHandler != null)
    	{
    		return errorHandler.handleEventError(ctx, target, eventError);
    	}
		LOG.warn(String.format("[Process - %s] does not handle event errors, marking it Faulted", target.getName(ctx)));
		LOG.trace(String.format("[Process - %s] marked faulted", target.getName(ctx)), eventError.getCause());
        return PmLifeCycle.Action.FAIL;
    }

    @Override
    public boolean monitor() {
    	return monitorEnabled;
    }

    @Override
    public void monitorEntry(PmWorkUnit target, PmObjectEvent event) {
    	// For model events, the event is also pushed onto the shared stack-trace service, so each
    	// model monitor receives the current chain of nested model events; life cycle monitors get
    	// no trace. Exceptions thrown by monitors are logged and not rethrown.
    	String eventType = "";
    	try {
	        switch (event.getEventType())
	        {
	        case MODEL:
	        	if (modelEventMonitors != null) {
	        		eventType = "Model";
	        		// Pushed once per event, before any monitor runs; monitorReturn pops it.
	        		IpmStackTraceService.INSTANCE.push(target, (PmModelEvent)event);
	        		for (IpmEventMonitor monitor : modelEventMonitors) {
	        			monitor.monitorEventEntry(target, (PmModelEvent)event, IpmStackTraceService.INSTANCE.constructStackTrace());
	        		}
	        	}
	        	break;
	        case LIFECYCLE:
	        	if (lifeCycleEventMonitors != null) {
	        		eventType = "Life Cycle";
	        		for (IpmEventMonitor monitor : lifeCycleEventMonitors) {
	        			monitor.monitorEventEntry(target, (PmLifeCycleEvent)event, null);
	        		}
	        	}
	        	break;
	        default:
	        	throw new AssertionError("UNKNOWN EVENT TYPE USED IN SWITCH: " + event.getEventType());
	        }
    	}
    	catch (Exception ex) {
    		LOG.error(String.format("Exception while monitoring %s event entry", eventType), ex);
    	}
    }

    @Override
    public void monitorReturn(PmContext context, PmWorkUnit target, PmObjectEvent event, Object execResult) {
    	// eventType becomes "Model" only when model monitors are present, the same condition under
    	// which monitorEntry pushed. The finally block therefore pops under that condition, even
    	// when a monitor throws.
    	String eventType = "";
    	try {
	        switch (event.getEventType())
	        {
	        case MODEL:
	        	if (modelEventMonitors != null) {
	        		eventType = "Model";
	        		for (IpmEventMonitor monitor : modelEventMonitors) {
	        			// The trace is built before the pop in the finally block, so it still
	        			// includes this event.
	        			monitor.monitorEventReturn(target, (PmModelEvent)event, IpmStackTraceService.INSTANCE.constructStackTrace(), execResult);
	        		}
	        	}
	        	break;
	        case LIFECYCLE:
	        	if (lifeCycleEventMonitors != null) {
	        		eventType = "Life Cycle";
	        		for (IpmEventMonitor monitor : lifeCycleEventMonitors) {
	        			monitor.monitorEventReturn(target, (PmLifeCycleEvent)event, null, null);
	        		}
	        	}
	        	break;
	        default:
	        	throw new AssertionError("UNKNOWN EVENT TYPE USED IN SWITCH: " + event.getEventType());
	        }
    	}
    	catch (Exception ex) {
    		LOG.error(String.format("Exception while monitoring %s event return", eventType), ex);
    	}
    	finally {
    		if ("Model".equals(eventType)) {
    			IpmStackTraceService.INSTANCE.pop();
    		}
    	}
    	// The target's name or state lookup may throw, so the trace falls back to a generic line.
    	if (LOG.isTraceEnabled()) {
    		try {
    			LOG.trace("Returning <- " + target.getName(context) + " : " + target.getState(context));
    		}
    		catch (Exception e) {
    			LOG.trace("Returning from Event");
    		}
    	}
    }

    @Override
    public void addModelEventMonitor(PmContext context, IpmEventMonitor<PmModelEvent> modelEventMonitor) {
    	// The list is created on first use. CopyOnWriteArrayList lets notification loops iterate
    	// over a snapshot while monitors are added or removed. A monitor added twice is held twice
    	// and needs two removals.
    	if (modelEventMonitors == null) {
    		modelEventMonitors = new CopyOnWriteArrayList<IpmEventMonitor<PmModelEvent>>();
    	}
    	monitorEnabled = true;
    	modelEventMonitors.add(modelEventMonitor);
    }

    @Override
    public void removeModelEventMonitor(PmContext context, IpmEventMonitor<PmModelEvent> modelEventMonitor) {
    	if (modelEventMonitors != null) {
    		// Emptying the list resets it to null, and monitoring switches off only if the life
    		// cycle list is also null.
    		modelEventMonitors.remove(modelEventMonitor);
    		if (modelEventMonitors.isEmpty()) {
    			modelEventMonitors = null;
    			if (lifeCycleEventMonitors == null) {
    				monitorEnabled = false;
    			}
    		}
    	}
    }

    @Override
    public void addLifeCycleEventMonitor(PmContext context, IpmEventMonitor<PmLifeCycleEvent> lifecycleModelEventMonitor) {
    	if (lifeCycleEventMonitors == null) {
    		lifeCycleEventMonitors = new CopyOnWriteArrayList<IpmEventMonitor<PmLifeCycleEvent>>();
    	}
    	monitorEnabled = true;
    	lifeCycleEventMonitors.add(lifecycleModelEventMonitor);
    }

    @Override
    public void removeLifeCycleEventMonitor(PmContext context, IpmEventMonitor<PmLifeCycleEvent> lifecycleModelEventMonitor) {
    	// Follows the same rules as removeModelEventMonitor, with the two lists swapped.
    	if (lifeCycleEventMonitors != null) {
    		lifeCycleEventMonitors.remove(lifecycleModelEventMonitor);
    		if (lifeCycleEventMonitors.isEmpty()) {
    			lifeCycleEventMonitors = null;
    			if (modelEventMonitors == null) {
    				monitorEnabled = false;
    			}
    		}
    	}
    }

	@Override
	public PmContext getContext() {
		// On first call, opens one session for the SYSTEM user through the system accessor and
		// caches its context. sysAccessor must be set beforehand.
		if (sessionContext == null) {
			PmSessionFactory factory = sysAccessor.getPvmSystem().getSessionFactory();
			sessionContext = factory.newSession("SYSTEM", "SYSTEM").newContext();
		}
		return sessionContext;
	}

    /**
     * Rolls back the context's current transaction and reports whether that worked. A failed
     * rollback is logged as a warning under the given block name rather than thrown, so the
     * caller's own error handling goes on.
     */
    static private boolean rollbackBlock(PmContext context, String blockName) {
        boolean successful = false;
        try {
            context.getTransactionManager().rollbackTransaction();
            successful = true;
        }
        catch (Throwable rb) {
            context.getSysContext().getLogger().warn(String.format("Rollback of '%s' failed", blockName), rb);
        }
        return successful;
    }

	public void setSysAccessor(IpmSysAccessor accessor) {
		this.sysAccessor = accessor;
	}

	public void setLinkTracker(IpmLinkTracker linkTracker) {
		this.linkTracker = linkTracker;
	}

	public void setEventScheduler(IpmEventScheduler scheduler) {
		this.m_eventScheduler = scheduler;
	}

	public void setEventInterceptorManager(IpmEventInterceptorManager eiManager) {
		this.eventInterceptorManager = eiManager;
	}

	public void setSystemLogger(Logger logger) {
		this.LOG = logger;
	}
}
