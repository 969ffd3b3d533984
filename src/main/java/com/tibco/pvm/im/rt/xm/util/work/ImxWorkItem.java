/*
 * Serializable work item that pairs a target work unit with an event, a priority, an id and a
 * details bit field, and records whether the target lives in a control object space. getBlockId
 * returns the target's block id only for control targets and -1 otherwise. Custom writeObject and
 * readObject store the target as a URI and, when reading, rebuild it, the control flag and the
 * event director from the deserialization context.
 */
package com.tibco.pvm.im.rt.xm.util.work;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.xm.util.s11n.ImxProcessDsCtx;
import com.tibco.pvm.infra.api.util.director.IpmEventDirector;
import com.tibco.pvm.infra.support.work.impl.WorkItemAbstract;
import com.tibco.pvm.util.s11n.PmObjectInputStream;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * PvmWorkItem implementation for IM.
 */
public class ImxWorkItem extends WorkItemAbstract implements Serializable {
	private static final long serialVersionUID = 1L;
    private PmWorkUnit m_target;
    private PmObjectEvent<PmWorkUnit> m_event;
    private short m_priority;
    private int m_id;
    private int m_details;
    private int m_timestamp;
    private boolean m_isControl;

    public ImxWorkItem() {
    }

    public ImxWorkItem(int id, IpmEventDirector director, PmWorkUnit target, PmObjectEvent<PmWorkUnit> event, short priority, int details) {
        super(director);
        m_id = id;
        m_target = target;
        m_event = event;
        m_priority = priority;
        // The timestamp starts equal to the id, and updateTimestamp raises it by one on each call.
        m_timestamp = id;
        m_details = details;
        // The control flag is computed once from the target's object space, so the target must not
        // be null.
        m_isControl = PmObjectSpace.isControl(target.getObjectSpace());
    }

    @Override
    public PmWorkUnit getTarget(PmContext context) {
        return m_target;
    }

    public PmObjectEvent<PmWorkUnit> getEvent(PmContext context) {
        return m_event;
    }

    public long getId() {
        return m_id;
    }

    public short getPriority() {
        return m_priority;
    }

    public boolean fail(PmContext context, Throwable cause) {
        // Always returns false.
        return false;
    }

    @Override
    public String toString() {
        return String.format("WorkItem[IM - target:%s, %s]", m_target, m_event);
    }

	public int getBlockId() 
	{
        if (!m_isControl) return -1;
		// The cast is reached only for control targets, guarded by the flag set at construction or
		// on reading.
		return ((PmControl) m_target).getBlockId();
	}

    public int getDetails()
    {
        return m_details;
    }
    
    public void updateTimestamp()
    {
        m_timestamp++;
    }

    public long getTimestamp()
    {
        return m_timestamp;
    }
    
	private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
	{
		// The leading 1 is a format version; readObject reads these fields in exactly this order,
		// so both methods must change together.
		out.writeInt(1);
		out.writeInt(m_id);
		out.writeShort(m_priority);
        out.writeInt(m_details);
        out.writeInt(m_timestamp);
		out.writeObject(m_event);
		// The target is written as its URI, not as an object, and readObject looks it up again.
		out.writeUTF(m_target.getId().getURI());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
	{
		// The stream must carry an ImxProcessDsCtx deserialization context, which supplies the
		// event director restored at the end.
		PmObjectInputStream ois = PmSerializationUtil.getOIS(in);
		ImxProcessDsCtx dsCtx = (ImxProcessDsCtx)ois.getDeserializationCtx();
		// format version, not used
		in.readInt();
		m_id = in.readInt();
        m_priority = in.readShort();
        m_details = in.readInt();
        m_timestamp = in.readInt();
        m_event = (PmObjectEvent<PmWorkUnit>)in.readObject();
        String uri = in.readUTF();
        // The URI must resolve in the current context, because the control flag is recomputed from
        // the found object.
        m_target = (PmWorkUnit)ois.getContext().findObject(uri);
        m_isControl = PmObjectSpace.isControl(m_target.getObjectSpace());
        m_director = dsCtx.getEventDirector();
	}
}
