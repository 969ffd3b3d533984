/*
 * Dispatches model and lifecycle events for in-memory processes on top of the base event director.
 * Model events are run directly, wrapped in optional monitor entry and return calls; lifecycle
 * events are run directly or handed to the target process's work queue. Finalizing a process runs
 * the behaviour's finalize and then drops the process's still-queued work items, with any failure
 * routed to the behaviour's uncaught-exception handler.
 */
package com.tibco.pvm.im.rt.xm.util.work;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.behavior.PmProcessBehavior;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.xm.ImxInstProcess;
import com.tibco.pvm.infra.api.event.IpmLifeCycleEvent;
import com.tibco.pvm.infra.api.impl.util.director.IpmEventDirectorBase;

import org.slf4j.Logger;

public class ImxEventDirector extends IpmEventDirectorBase {

    public Object invokeModelEvent(PmContext context, PmWorkUnit target, PmModelEvent wiEvent) {
        // Monitoring is checked before and after the handler, so the entry and return hooks run
        // only while monitoring is on at each point.
        if (monitor()) {
            monitorEntry(target, (PmObjectEvent) wiEvent);
        }
        Object returnObj = handleModelEvent(context, target, wiEvent);
        if (monitor()) {
            monitorReturn(context, target, (PmObjectEvent) wiEvent, returnObj);
        }
        return returnObj;
    }

    public boolean invokeLifeCycleEvent(PmContext context, PmProcessInstance target, IpmLifeCycleEvent wiEvent) {
        Boolean retval = (Boolean) handleEvent(context, target, (PmObjectEvent) wiEvent);
        // A handler that returns null counts as false, so a missing result never unboxes to a
        // NullPointerException.
        return (retval == null) ? false : retval;
    }

    public void scheduleLifeCycleEvent(PmContext context, PmProcessInstance target, IpmLifeCycleEvent wiEvent) {
        // Only ImxInstProcess targets own a process work queue; for other targets the event is
        // silently not scheduled.
        if (target instanceof ImxInstProcess) {
            ((ImxInstProcess) target).getProcessWork().scheduleLifeCycleEvent(context, target, wiEvent);
        }
    }

    protected void _finalizeProcess(PmContext context, PmProcessBehavior pb, PmProcessInstance instance) {
        Logger LOG = context.getSysContext().getLogger();
        if (LOG.isTraceEnabled()) {
            LOG.trace("Finalizing Process: " + instance.getId());
        }
        try {
            pb.finalize(context, instance);
            // Queued items are cleared only after finalize returns normally; if finalize throws,
            // the queue is left as it was.
            if (instance instanceof ImxInstProcess) {
                ImxProcessWork processWork = ((ImxInstProcess) instance).getProcessWork();
                processWork.clearFinalize(context, instance);
            }

        }
        catch (Exception unhandledException) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Error finalizing Process", unhandledException);
            }
            // The instance is passed as both the process and the failing unit, with no event, so
            // the behaviour's handler decides how to recover.
            pb.handleUncaughtException(context, instance, instance, null, unhandledException);
        }
    }

    public void scheduleModelEvent(PmContext context, PmWorkUnit target, PmModelEvent wiEvent, short stack,
            Boolean queue) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(generateDebugMessage(context, target, wiEvent, "SCHEDULING") + " Priority: " + stack);
        }
    }
}
