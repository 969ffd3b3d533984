/*
 * Holds the queue of pending work for one in-memory process and builds its work items. Events
 * arrive through scheduleEvent and become ImrWorkItemImpl objects numbered from a per-process
 * counter. A registered listener is told whenever the inherited scheduling accepts one.
 * Serialization keeps only the queue, status, owning process id and counter, so
 * finalizeDeserialization must run after reading to reattach the director, queue manager, logger
 * and process.
 */
package com.tibco.pvm.im.rt.imr.util.work;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.util.ImrHelper;
import com.tibco.pvm.im.rt.imr.util.ImrProcessManager;
import com.tibco.pvm.im.shared.util.ImProcessWork;
import com.tibco.pvm.infra.api.event.IpmLifeCycleEvent;
import com.tibco.pvm.infra.api.util.director.IpmEventDirector;
import com.tibco.pvm.infra.support.work.impl.WorkItemAbstract;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class ImrProcessWork extends ImProcessWork implements Serializable {

    private static final long serialVersionUID = 2L;

    /**
     * Source of work item ids; it is transient and rebuilt from the stored last value on read.
     */
    private transient AtomicInteger idSequence;

    private transient IpmEventDirector eventDirector;

    private transient ImrWorkListener workListener;

    protected ImrProcessWork() {
        // used for serialization
    }

    /**
     * The event director and its event listener both come from the helper, and the counter starts
     * at 0 so the first item gets id 1.
     */
    public ImrProcessWork(ImrInstProcess instance, ImrHelper helper, ImrProcessManager processManager) {
        super(instance, helper.getWorkQueueManager(), helper.getEventDirector().getEventListener(), processManager.getLogger());
        eventDirector = helper.getEventDirector();
        idSequence = new AtomicInteger(0);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void scheduleEvent(PmContext activeContext, PmWorkUnit target, PmObjectEvent<PmWorkUnit> event,
            short priority, int details, Boolean paused) {
        // Any event that is not a model event is treated as a lifecycle event, so its target must
        // be a PmProcessInstance.
        if (event.getEventType() == PmObjectEvent.Type.MODEL) {
            scheduleModelEvent(activeContext, target, (PmModelEvent) event, priority, details, paused);
        } else {
            scheduleLifeCycleEvent(activeContext, (PmProcessInstance) target, (IpmLifeCycleEvent) event);
        }
    }

    public boolean invokeLifeCycleEvent(PmContext activeContext, PmProcessInstance target, IpmLifeCycleEvent event) {
        return eventDirector.invokeLifeCycleEvent(activeContext, target, event);
    }

    public Object invokeModelEvent(PmContext activeContext, PmWorkUnit target, PmModelEvent event) {
        return eventDirector.invokeModelEvent(activeContext, target, event);
    }

    @Override
    protected WorkItemAbstract newWorkItem(PmWorkUnit target, PmObjectEvent<PmWorkUnit> event, short priority,
            int details, Boolean paused) {
        // Ids grow by one per item, and the details and paused arguments are not stored in the
        // item.
        int workItemId = idSequence.incrementAndGet();
        return new ImrWorkItemImpl(workItemId, eventDirector, target, event, priority);
    }

    @Override
    protected boolean scheduleWork(PmContext activeContext, PmObjectEvent<PmWorkUnit> event, short requestType,
            short priority) {
        boolean scheduled = super.scheduleWork(activeContext, event, requestType, priority);
        // The listener is notified only when the inherited scheduling reports success and both the
        // master process and a listener are present.
        PmProcessInstance masterProcess = m_masterProcess;
        if (scheduled && (masterProcess != null) && (workListener != null)) {
            workListener.workScheduled((ImrInstProcess) masterProcess);
        }
        return scheduled;
    }

    public void setWorkListener(ImrWorkListener listener) {
        this.workListener = listener;
    }

    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        // The write order here must match the read order in readObject.
        out.writeObject(m_workItemQueue);
        out.writeShort(m_status);
        // Only the master process's primary id is stored, and finalizeDeserialization uses it to
        // find the process again in the registry.
        out.writeLong(m_masterProcess.getId().getPrimaryId());
        out.writeInt(idSequence.get());
    }

    /**
     * Must run after readObject, and the listener is not restored here, so it stays null until
     * setWorkListener is called again.
     */
    public void finalizeDeserialization(ImrHelper helper, ImrProcessManager processManager) {
        eventDirector = helper.getEventDirector();
        m_workQueueManager = helper.getWorkQueueManager();
        m_eventListener = eventDirector.getEventListener();
        LOG = processManager.getLogger();
        ImrInstProcess instance = (ImrInstProcess) processManager.getProcessRegistry().getProcess(m_queueId);
        m_masterProcess = instance;
        m_moduleId = instance.getId().getOwnerId();

        for (WorkItemAbstract workItem : m_workItemQueue) {
            ((ImrWorkItemImpl) workItem).finalizeDeserialization(instance);
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        m_workItemQueue = (Queue<WorkItemAbstract>) in.readObject();
        m_status = in.readShort();
        m_queueId = in.readLong();
        int lastId = in.readInt();
        // The counter resumes at the saved value, so if 5 was saved the next item gets id 6.
        idSequence = new AtomicInteger(lastId);
    }

}
