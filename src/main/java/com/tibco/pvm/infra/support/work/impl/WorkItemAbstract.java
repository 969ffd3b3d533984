/*
 * Base class for queued work items that deliver one event to one target work unit through the
 * event director, where subclasses supply the target, the event, a timestamp and a priority. The
 * work loop can call skip first to drop or consume the item. It then runs beforeExecute, execute
 * and afterExecute in that order, and handleEngineFault when execution hits an engine fault.
 * Director results and fault-handler decisions become suspend, halt or fail marks on the owning
 * Work. That means setWork must be called before those paths run.
 */
package com.tibco.pvm.infra.support.work.impl;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.behavior.PmBehavior;
import com.tibco.pvm.api.engine.util.PmEngineFault;
import com.tibco.pvm.api.engine.util.PmEngineFaultHandler;
import com.tibco.pvm.api.event.PmEvent;
import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.transaction.PmTransactionManager;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.infra.api.util.director.IpmEventDirector;
import com.tibco.pvm.infra.support.work.Work;
import com.tibco.pvm.infra.support.work.WorkItem;

public abstract class WorkItemAbstract implements WorkItem, Comparable<WorkItem> {

    /**
     * Dispatches events and monitoring calls. The no-arg constructor leaves it null, so it must be
     * assigned before beforeExecute, execute or afterExecute run. It is transient, so it is not
     * serialized with the item.
     */
    protected transient IpmEventDirector m_director;

    /**
     * Owning Work that receives the suspend, halt, fail and unpause calls made here. It is
     * transient and is set only through setWork.
     */
    protected transient Work m_work;

    /**
     * True only when the property is present and equals "true" in any letter case. It is read once
     * at class load, so changing the property later has no effect.
     */
    private static final boolean analyzerEnabled = (System.getProperty("bw.engine.analyzer.subscriber.enabled") == null) ? false : (System.getProperty("bw.engine.analyzer.subscriber.enabled").equalsIgnoreCase("true"));

    protected WorkItemAbstract() {
    }

    protected WorkItemAbstract(IpmEventDirector director) {
        m_director = director;
    }

    public void setWork(Work work) {
        m_work = work;
    }

    @Override
    public int getBlockId() {
        return -1;
    }

    @Override
    public boolean isReady(PmContext ctx) {
        return true;
    }

    @Override
    public boolean isXaRequired(PmContext ctx) {
        return false;
    }

    /**
     * Deliberately a no-op here, so isXaRequired still returns false unless a subclass overrides
     * both.
     */
    public void setUseXA(boolean useXA) {
    }

    @Override
    public PmObjectEvent.Type getEventType(PmContext ctx) {
        PmObjectEvent event = getEvent(ctx);
        return event == null ? null : event.getEventType();
    }


    /**
     * A lifecycle event aimed at a process instance is skipped when the validator rejects its code
     * for the instance's current status, and a lifecycle event on any other target is not skipped.
     * A model event with code 60 is consumed here: it unpauses all work for the target's primary
     * id and returns true, so it never reaches execute.
     */
    @Override
    public boolean skip(PmContext ctx) {
        PmObjectEvent event = getEvent(ctx);
        if (event != null) {

            if (event.getEventType() == PmObjectEvent.Type.LIFECYCLE) {
                PmWorkUnit target = getTarget(ctx);
                if (target instanceof PmProcessInstance) {
                    PmProcessInstance procInst = (PmProcessInstance) target;
                    short curStatus = procInst.getLifeCycleStatus(ctx);
                    return !IpmLifeCycleValidator.acceptsLifeCycleEvent(curStatus, event.getEventCode());
                }
            } else if(event.getEventType() == PmObjectEvent.Type.MODEL && event.getEventCode() == 60) {
                PmWorkUnit target = getTarget(ctx);

                // Needs m_work to be set, because it is dereferenced without a null check.
                m_work.unpauseAll(ctx, target.getId().getPrimaryId());

                return true;
            }
        }

        return false;
    }


    @Override
    public int getDetails() {
        return 0;
    }

    @Override
    public void beforeExecute(PmContext ctx) {
        if (m_director.monitor()) {
            PmWorkUnit target = getTarget(ctx);

            if (target != null) {
                m_director.monitorEntry(target, getEvent(ctx));
            }
        }
    }


    @Override
    public boolean afterExecute(PmContext ctx, Object execResult) {
        if (m_director.monitor()) {
            PmWorkUnit target = getTarget(ctx);
            if (target != null) {
                m_director.monitorReturn(ctx, target, getEvent(ctx), execResult);
            }
        }
        PmObjectEvent event = getEvent(ctx);

        PmProcessInstance processInstance = null;

        // Analyzer logging is best effort: any exception is only logged at debug level and never
        // changes the return value.
        try {
            if (analyzerEnabled) {
                processInstance = (PmProcessInstance) getTarget(ctx).getProcess(ctx);
                processInstance.logActivityMemoryInstance(getTarget(ctx).getName(ctx),getTarget(ctx).getId().getURI(ctx));
            }
        }catch (Exception e) {
            if(ctx.getSysContext().getLogger().isDebugEnabled()){
                ctx.getSysContext().getLogger().debug("Error in logging activity memory Instance at process instance level",e);
            }
        }
        if (event.getEventType() == PmObjectEvent.Type.LIFECYCLE) {
            // before asking the director whether the process reached a final state, check whether it is an inline process
            if (execResult != null) {
                // A lifecycle event's execution result must be a Boolean here, otherwise the cast
                // throws ClassCastException.
                Boolean lifeCycleEventExecResult = (Boolean) execResult;
                if (lifeCycleEventExecResult) {

                    // Reuses the process instance already loaded by the analyzer block, when it
                    // ran.
                    if (processInstance == null) {
                        processInstance = (PmProcessInstance) getTarget(ctx).getProcess(ctx);
                    }
                    // Inline status is read before afterLifeCycleEvent is called, so it reflects
                    // the process as it was before the director's final-state handling.
                    boolean isInline = processInstance.isInline(ctx);
                    boolean finalized = m_director.afterLifeCycleEvent(ctx, processInstance, (PmLifeCycleEvent) event);
                    if (finalized && !isInline) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public Object execute(PmContext ctx) {
        PmWorkUnit target = getTarget(ctx);

        if (target == null) {
            return null;
        }

        PmObjectEvent event = getEvent(ctx);
        Object execReturn = null;
        try {
             execReturn = m_director.handleEvent(ctx, target, event);
        } catch (Exception e) {
            if (ctx.getSysContext().getLogger().isTraceEnabled())
            {
                ctx.getSysContext().getLogger().trace(String.format("Error handling %s event, sending exception to process", event.getEventType()), e);
            }
            reportUnhandledException(ctx, target, event, e);
        }
       // Only for a model event with code 30 is the director's result taken as a lifecycle action
       // and turned into a Work mark. A null action or any other action leaves the work unchanged.
       if ((m_work!= null) && (event.getEventType() == PmObjectEvent.Type.MODEL && event.getEventCode() == 30))
         {
             PmLifeCycle.Action action = (PmLifeCycle.Action) execReturn;
             if (action != null) {
                 switch (action) {
                     case SUSPEND:
                         m_work.markSuspended(ctx);
                         break;
                     case HALT:
                         m_work.markHalted(ctx);
                         break;
                     case FAIL:
                         m_work.markFailed(ctx);
                         break;
                 }
             }
         }
         return execReturn;
    }

    @Override
    public boolean handleEngineFault(PmContext ctx, PmEngineFault engineFault) {
        boolean useRetry = false;
        PmWorkUnit target = getTarget(ctx);
        if (target == null) {
           return useRetry;
        }

        PmObjectEvent event = getEvent(ctx);

        // Ensure the handler we use is a PmEngineFaultHandler
        PmEngineFaultHandler faultHandler = null;
        PmBehavior behavior = (PmBehavior) target.getObjectType(ctx).getBehavior();
        if (behavior instanceof PmEngineFaultHandler) {
            faultHandler = (PmEngineFaultHandler)behavior;
        } else {
            faultHandler = ctx.getLocalEngine().getDefaultFaultHandler(target.getId().getExecMode());
        }

        PmTransactionManager txMgr = ctx.getTransactionManager();
        PmEngineFaultHandler.FaultAction action;
        try {
            txMgr.startTransaction();
            action = faultHandler.onFault(ctx, engineFault, target, event);
            txMgr.commitTransaction();
        } catch (Throwable mt) {
            try {
                txMgr.rollbackTransaction();
            } catch (Throwable rbe) {
               // ignored, the process is halted anyway
            }
            // anything thrown from the handler puts the PM in halt
            ctx.getSysContext().getLogger().error("Error handling the engine fault, halting the process");
            m_work.markHalted(ctx);
            return false;
        }
        // A null action applies no mark and returns false.
        if (action != null) {
            switch(action) {
                case FAIL:
                    m_work.markFailed(ctx);
                    break;
                case HALT:
                    m_work.markHalted(ctx);
                    break;
                case RETRY:
                    useRetry = true;
                    break;
                case SUSPEND:
                    m_work.markSuspended(ctx);
                    break;
            }
        }
        return useRetry;
    }


    /**
     * A failure while delegating is logged and swallowed, so execute still returns normally.
     */
    private static void reportUnhandledException(PmContext ctx, PmWorkUnit target, PmEvent event, Exception unhandledException) {
        PmProcessInstance procInst = (PmProcessInstance) target.getProcess(ctx);
        try {
            procInst.delegateUnhandledException(ctx, target, event, unhandledException);
        }
        catch (Exception e) {
            ctx.getSysContext().getLogger().error("Error when delegating unhandled exception to process",e);
        }
    }

    @Override
    public void release() {
        // Default behavior, do nothing
    }

    public abstract PmWorkUnit getTarget(PmContext ctx);
    public abstract PmObjectEvent getEvent(PmContext ctx);
    public abstract void updateTimestamp();
    public abstract long getTimestamp();

    /**
     * Orders items by ascending priority value, and equal priorities compare as 0. For example,
     * priority 3 against 5 gives -1, so 3 sorts first.
     */
    @Override
    public int compareTo(WorkItem o)
    {
        if (getPriority() == o.getPriority())
            return 0;
        else if (getPriority() < o.getPriority())
            return -1;
        else
            return 1;
    }

    // Whether a lifecycle event code is not applicable to the current lifecycle status
    private static boolean isSkippedByStatus(short curStatus, int eventCode) {
        boolean skip = false;
        switch (eventCode) {
        case 1:
            skip = (curStatus != 50);
            break;
        case 2:
            skip = (curStatus != 100);
            break;
        case 3:
            skip = (curStatus != 100 &&
                    curStatus != 200);
            break;
        case 4:
            skip = (curStatus != 200 &&
                    curStatus != 300);
            break;
        case 8:
            skip = (curStatus < 500);
            break;
        case 16:
        case 32:
        case 64:
            skip = (curStatus >= 500);
            break;
        }
        return skip;
    }
}
