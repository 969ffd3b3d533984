/*
 * Per-process work queue that schedules and runs model and lifecycle events for one master process
 * through the event director. isReady holds back queue execution while the owning module is not
 * ready, unless a final lifecycle event is pending. Work items get ids from a per-queue counter
 * that is written out and restored with the queue, so ids continue after deserialization.
 * readObject rebuilds the transient services from the deserialization context, which must be an
 * ImxProcessDsCtx carrying the master process.
 */
package com.tibco.pvm.im.rt.xm.util.work;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.xm.ImxInstProcess;
import com.tibco.pvm.im.rt.xm.util.s11n.ImxProcessDsCtx;
import com.tibco.pvm.im.services.paging.ImPageable;
import com.tibco.pvm.im.shared.util.ImProcessWork;
import com.tibco.pvm.im.util.ImModuleReadyManager;
import com.tibco.pvm.infra.api.event.IpmLifeCycleEvent;
import com.tibco.pvm.infra.api.util.director.IpmEventDirector;
import com.tibco.pvm.infra.support.work.impl.WorkItemAbstract;
import com.tibco.pvm.util.s11n.PmObjectInputStream;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class ImxProcessWork extends ImProcessWork implements Serializable {
    private static final long serialVersionUID = -1;

    private IpmEventDirector m_eventDirector;
    /**
     * Counter for work-item ids; newWorkItem increments it first, so the first item gets id 1.
     */
    private AtomicInteger m_wiIdGen;
    private ImModuleReadyManager m_readyManager;

    protected ImxProcessWork() {
    }

    public ImxProcessWork(IpmEventDirector eventDirector, ImxWorkQueueManager workQueueManager, ImModuleReadyManager readyManager, Logger log) {
        // The base receives the event director's listener, so the director must exist before
        // construction.
        super(null, workQueueManager, eventDirector.getEventListener(), log);
        m_eventDirector = eventDirector;
        m_readyManager = readyManager;
        m_wiIdGen = new AtomicInteger(0);
        LOG = log;
    }

    public void setMasterProcess(ImxInstProcess masterProcess) {
        super.setMasterProcess(masterProcess);
    }

    @Override
    public boolean isReady(PmContext context) {
        // With no master process, for example after delete, the queue always reports ready.
        PmProcessInstance processInstance = m_masterProcess;
        if (processInstance != null) {
            PmModule owningModule = processInstance.getOwnerModule(context);
            if (!owningModule.isReady()) {
                // A pending final lifecycle event bypasses the module hold, so finalization can
                // run even while the module is not ready.
                if (!hasFinalEvent(context)) {
                    boolean processFoundMissing = m_readyManager.holdProcess(context, owningModule, processInstance);
                    if (processFoundMissing) {
                        // When the ready manager takes the process on hold, the queue is marked
                        // unscheduled and reports not ready, so it must be scheduled again later.
                        m_scheduled = false;
                        return false;
                    }
                }
                else {
                    LOG.warn(String.format("Module[%s] not ready, but allowing FINAL LifeCycle event for ProcessQueue[id:%s]", processInstance.getOwnerModule(context).getId(),
                            processInstance.getId()));
                }
            }
        }
        return true;
    }

    public void scheduleEvent(PmContext context, PmWorkUnit target, PmObjectEvent<PmWorkUnit> wiEvent, short stack,
            int index, Boolean queue) {
        // MODEL events go to the model-event path with their stack, index and queue flag; all
        // other event types are treated as lifecycle events on a process instance.
        if (wiEvent.getEventType() == PmObjectEvent.Type.MODEL) {
            scheduleModelEvent(context, target, (PmModelEvent) (Object) wiEvent, stack, index, queue);
        }
        else {
            scheduleLifeCycleEvent(context, (PmProcessInstance) target, (IpmLifeCycleEvent) (Object) wiEvent);
        }
    }

    public boolean invokeLifeCycleEvent(PmContext context, PmProcessInstance processInstance, IpmLifeCycleEvent wiEvent) {
        return m_eventDirector.invokeLifeCycleEvent(context, processInstance, wiEvent);
    }

    public Object invokeModelEvent(PmContext context, PmWorkUnit target, PmModelEvent wiEvent) {
        return m_eventDirector.invokeModelEvent(context, target, wiEvent);
    }

    protected WorkItemAbstract newWorkItem(PmWorkUnit target, PmObjectEvent<PmWorkUnit> wiEvent, short stack, int index, Boolean queue) {
        // incrementAndGet makes ids unique within this queue even across threads; after restoring
        // a stored value of 7 the next item gets 8.
        int wiId = m_wiIdGen.incrementAndGet();
        return new ImxWorkItem(wiId, m_eventDirector, target, wiEvent, stack, index);
    }

    protected void workReleased(PmProcessInstance pi) {
        ((ImPageable) pi).released();
    }

    protected void workScheduled(PmContext context, PmProcessInstance pi) {
        ((ImPageable) pi).pageInProcessScheduled();
    }

    public void delete() {
        m_masterProcess = null;
    }

    /**
     * Removes every queued work item whose target belongs to the given process, comparing
     * processes by primary id only.
     */
    public void clearFinalize(PmContext context, PmProcessInstance process) {
        // Held for the whole scan so no item is added or run while items are being removed.
        synchronized (LOCK) {
            for (Iterator itx = m_workItemQueue.iterator(); itx.hasNext();) {
                WorkItemAbstract wi = (WorkItemAbstract) itx.next();
                PmProcess wiProcess = wi.getTarget(context).getProcess(context);
                if (wiProcess.getId().getPrimaryId() == process.getId().getPrimaryId()) {
                    itx.remove();
                }
            }
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        // readObject reads the fields in exactly this order (short, queue, short, short, int), so
        // both methods must change together.
        int version = 1;
        out.writeShort(version);
        out.writeObject(m_workItemQueue);
        out.writeShort(0); // unused, always 0
        out.writeShort(m_status);
        // Only the current counter value is stored; readObject starts a new counter from it.
        out.writeInt(m_wiIdGen.get());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The services are not written to the stream, so they are taken back from the stream's
        // context and deserialization context before any field is read.
        PmObjectInputStream ois = PmSerializationUtil.getOIS(in);
        LOG = ois.getContext().getSysContext().getLogger();
        ImxProcessDsCtx dsCtx = (ImxProcessDsCtx) ois.getDeserializationCtx();
        // The master process comes from the deserialization context, not from the stream.
        this.setMasterProcess((PmProcessInstance) dsCtx.getMasterProcess());
        m_eventDirector = dsCtx.getEventDirector();
        m_workQueueManager = dsCtx.getWorkQueueManager();
        m_readyManager = dsCtx.getModuleReadyManager();

        // The version short is read and discarded; reading stays in step with writeObject's layout
        // whatever its value.
        in.readShort(); // version
        m_workItemQueue = (Queue) in.readObject();
        in.readShort(); // unused
        m_status = in.readShort();
        int lastId = in.readInt();
        m_wiIdGen = new AtomicInteger(lastId);
        // Set last, once the event director has been restored from the context.
        m_eventListener = m_eventDirector.getEventListener();
    }
}
