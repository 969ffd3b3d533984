/*
 * Carries one scheduled event for an in-memory process together with its id, priority and
 * timestamp. The owning process work creates it, and it runs through the inherited director.
 * Serialization writes fields in a fixed order, and readObject parks the raw values in a
 * WorkItemData holder. finalizeDeserialization, called once the owning process is known, then
 * rebuilds the target, source and event and drops the holder. Until that call, target and event
 * are null because the custom read never restores them.
 */
package com.tibco.pvm.im.rt.imr.util.work;

import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.infra.api.impl.event.IpmLifeCycleEventFactory;
import com.tibco.pvm.infra.api.util.director.IpmEventDirector;
import com.tibco.pvm.infra.support.work.impl.WorkItemAbstract;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Queued unit of work. Its target and event source are stored by object space and id (a virtual
 * control, which has no id of its own, by its URI) and are re-resolved after deserialization.
 */
public class ImrWorkItemImpl extends WorkItemAbstract implements Serializable {

    private static final long serialVersionUID = 1L;

    private PmWorkUnit m_target;

    private PmObjectEvent<PmWorkUnit> m_event;

    private short m_priority;

    private long m_timestamp;

    private int m_id;

    /**
     * Only set between readObject and finalizeDeserialization.
     */
    private transient WorkItemData workItemData;

    /**
     * Raw values read from the stream: process-relative ids, URIs, event type and code, payload
     * and the lifecycle previous status.
     */
    private static class WorkItemData {
        int targetId;

        String targetUri;

        PmObjectSpace targetSpace;

        short eventType;

        PmObjectSpace sourceSpace;

        int sourceId;

        String sourceUri;

        Object data;

        int eventCode;

        short previousStatus;
    }

    public ImrWorkItemImpl(int workItemId, IpmEventDirector director, PmWorkUnit target,
            PmObjectEvent<PmWorkUnit> event, short priority) {
        super(director);
        m_id = workItemId;
        m_target = target;
        m_event = event;
        m_priority = priority;
        // The timestamp starts at creation time and is reset by updateTimestamp.
        m_timestamp = System.currentTimeMillis();
    }

    @Override
    public PmWorkUnit getTarget(PmContext activeContext) {
        return m_target;
    }

    @Override
    public PmObjectEvent getEvent(PmContext activeContext) {
        return m_event;
    }

    @Override
    public long getId() {
        return m_id;
    }

    @Override
    public short getPriority() {
        return m_priority;
    }

    @Override
    public boolean fail(PmContext activeContext, Throwable cause) {
        // Returns false for every cause, and the item takes no action of its own on failure.
        return false;
    }

    @Override
    public String toString() {
        return String.format("WorkItem[IM - target:%s, %s]", m_target, m_event);
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        out.writeInt(m_id);
        out.writeShort(m_priority);
        out.writeLong(m_timestamp);
        
        // The target's space, id and URI are all written so either lookup path can be used when
        // reading back.
        PmId targetId = m_target.getId();
        out.writeShort(targetId.getObjectSpace().toCode());
        out.writeInt((int) targetId.getPrimaryId());
        out.writeUTF(targetId.getURI());
        
        out.writeShort(m_event.getEventType().toCode());
        out.writeInt(m_event.getEventCode());
        
        // Expects the event to have a source with an id, which is stored the same way as the
        // target.
        PmId sourceId = m_event.getSource().getId();
        out.writeShort(sourceId.getObjectSpace().toCode());
        out.writeInt((int) sourceId.getPrimaryId());
        out.writeUTF(sourceId.getURI());
        
        out.writeObject(m_event.getData());
        // Model events carry no previous status, so -1 is written to keep every record the same
        // shape.
        out.writeShort((m_event.getEventType() == PmObjectEvent.Type.LIFECYCLE ?
                ((PmLifeCycleEvent) m_event).getPreviousStatus() : -1));
    }
    
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Reads must follow the exact order of writeObject.
        m_id = in.readInt();
        m_priority = in.readShort();
        m_timestamp = in.readLong();
        
        this.workItemData = new WorkItemData();
        workItemData.targetSpace = PmObjectSpace.fromCode(in.readShort());
        workItemData.targetId = in.readInt();
        workItemData.targetUri = in.readUTF();
        workItemData.eventType = in.readShort();
        workItemData.eventCode = in.readInt();
        workItemData.sourceSpace = PmObjectSpace.fromCode(in.readShort());
        workItemData.sourceId = in.readInt();
        workItemData.sourceUri = in.readUTF();
        workItemData.data = in.readObject();
        workItemData.previousStatus = in.readShort();
    }
    
    public void finalizeDeserialization(ImrInstProcess process) {
        // The inherited director is reset from the process helper because it is not written to the
        // stream.
        m_director = process.getHelper().getEventDirector();
        
        if (workItemData.targetId == -1) {
            // A control not entered yet is virtual: it has no index, so it is found by its URI.
            m_target = (PmWorkUnit) process.getHelper().getContext().findObject(workItemData.targetUri);
        } else if (workItemData.targetSpace == PmObjectSpace.TASK) {
            m_target = process.getTask(workItemData.targetId);
        } else if (workItemData.targetSpace == PmObjectSpace.LINK) {
            m_target = process.getLink(workItemData.targetId);
        } else {
            // Any space other than task or link resolves to the process itself.
            m_target = process;
        }
        
        PmWorkUnit source;
        if (workItemData.sourceId == -1) {
            source = (PmWorkUnit) process.getHelper().getContext().findObject(workItemData.sourceUri);
        } else if (workItemData.sourceSpace == PmObjectSpace.TASK) {
            source = process.getTask(workItemData.sourceId);
        } else if (workItemData.sourceSpace == PmObjectSpace.LINK) {
            source = process.getLink(workItemData.sourceId);
        } else {
            source = process;
        }
        
        // The stored type code picks the factory, and anything that is not a model event is
        // rebuilt as a lifecycle event with its previous status.
        if (workItemData.eventType == PmObjectEvent.Type.MODEL.toCode()) {
            m_event = (PmObjectEvent) PmModelEventFactory.newEvent(workItemData.eventCode, source, workItemData.data);
        } else {
            m_event = (PmObjectEvent) IpmLifeCycleEventFactory.newEvent(workItemData.eventCode, source,
                    workItemData.previousStatus, workItemData.data);
        }
        
        // Cleared so the raw data is not kept once the item is live again.
        this.workItemData = null;
    }

    @Override
    public void updateTimestamp() {
        m_timestamp = System.currentTimeMillis();
    }

    @Override
    public long getTimestamp() {
        return m_timestamp;
    }

}
