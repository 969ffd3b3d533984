/*
 * Routes runtime events to the process work of the owning in-memory process instead of dispatching
 * them here. Lifecycle events go straight to the target's own process work. Model events are first
 * redirected to their actual target and made real. They are then checked against their source and
 * queued on the process work of the original target's process, with details set to 0.
 */
package com.tibco.pvm.im.rt.imr.util.work;

import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.infra.api.event.IpmLifeCycleEvent;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.api.id.IpmWuId;
import com.tibco.pvm.infra.api.impl.util.director.IpmEventDirectorImpl;
import com.tibco.pvm.infra.api.util.IpmObjectExt;

public class ImrEventDirector extends IpmEventDirectorImpl {

    private ImrEventDirector() {
    }

    @Override
    public void scheduleLifeCycleEvent(PmContext context, PmProcessInstance target, IpmLifeCycleEvent event) {
        // Targets that are not ImrInstProcess instances are ignored, so their lifecycle events are
        // never scheduled.
        if (target instanceof ImrInstProcess) {
            ((ImrInstProcess) target).getProcessWork().scheduleLifeCycleEvent(context, target, event);
        }
    }

    @Override
    public void scheduleModelEvent(PmContext context, PmWorkUnit target, PmModelEvent event, short eventPriority,
            Boolean paused) {
        // The resolved target may differ from the one passed in, and it is made real before the
        // event is logged or queued.
        PmWorkUnit actualTarget = getActualTarget(context, target, event);
        ((IpmObjectExt) actualTarget).ensureReal(context);
        // The guard keeps the debug message from being built when trace logging is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace(generateDebugMessage(context, actualTarget, event, "SCHEDULING")
                    + " Priority: " + eventPriority);
        }
        PmWorkUnit source = event.getSource();
        // A virtual source outside the process space is rejected
        if (source != null) {
            IpmWuId id = (IpmWuId)source.getId();
            if ((id.getObjectSpace() != PmObjectSpace.PROCESS)
                    && (((IpmInstCtrlId) source.getId()).isVirtual())) {
                throw new PmModelException(102452, null, null, source);
            }
        }
        // The process is looked up from the original target, not the resolved one, and events
        // whose process is not an ImrInstProcess are dropped.
        PmProcess process = target.getProcess(context);
        if (process instanceof ImrInstProcess) {
            ((ImrInstProcess) process).getProcessWork().scheduleModelEvent(context, actualTarget, event,
                    eventPriority, 0, paused);
        }
    }

}
