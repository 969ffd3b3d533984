/*
 * Link instance inside an in-memory process. The constructor gives it a fresh id and registers it
 * with the control mapper and the process. The from and to tasks are resolved lazily through the
 * mapper, and the target task is instantiated on demand. recycle reuses the same object under a
 * new id instead of allocating another. Serialization writes a fixed field sequence with related
 * tasks reduced to primary ids, and resolveRefs turns those ids back into references once the
 * process's tasks exist.
 */
package com.tibco.pvm.im.rt.xm;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.xm.util.ImxAttrHolder;
import com.tibco.pvm.im.rt.xm.util.ImxCtrlId;
import com.tibco.pvm.im.rt.xm.util.ImxCtrlMapper;
import com.tibco.pvm.im.rt.xm.util.ImxInstantiationUtil;
import com.tibco.pvm.im.rt.xm.util.ImxWuId;
import com.tibco.pvm.im.rt.xm.util.s11n.ImxLinkRefData;
import com.tibco.pvm.im.rt.xm.util.s11n.ImxProcessDsCtx;
import com.tibco.pvm.im.rt.xm.util.s11n.ImxProcessS11nCtx;
import com.tibco.pvm.im.shared.attr.ImAttrUtil;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmDefInfo;
import com.tibco.pvm.infra.api.impl.id.IpmDefInfoImpl;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;
import com.tibco.pvm.util.s11n.PmObjectInputStream;
import com.tibco.pvm.util.s11n.PmObjectOutputStream;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ImxInstLink
    extends ImxInstControl
    implements PmLink, Serializable
{
    private static final long serialVersionUID = 1L;

    private IpmCompiledLink m_prototype;
    /**
     * Set by recycle and never cleared by this class.
     */
    private boolean m_reused;
    /**
     * Built on first call to getEnterEvent and then reused.
     */
    PmModelEvent m_enterEvent;

    public ImxInstLink(IpmCompiledLink prototype, ImxInstProcess process, ImxInstTask parentTask, ImxCtrlMapper ctrlMapper)
    {
        super(process, parentTask, ctrlMapper);

        m_prototype = prototype;
        // The id draws on the process counter before the link is registered, so the process entry
        // uses the new instance id.
        m_id = newId(prototype, process);
        m_details = prototype.getDetails();

        // Traits and counter start as copies of the prototype values; reset restores them when the
        // matching m_changed bit is set.
        m_propTraits = prototype.getTraits();
        m_propCounter = prototype.getCounter();
        // The mapper is keyed by the prototype's definition primary id, while the process keeps
        // the link under its instance id.
        ctrlMapper.putLink((int) prototype.getPrimaryId(), this);
        m_process.addLink(this);
    }

    @Override
    protected IpmCompiledLink getPrototype()
    {
        return m_prototype;
    }

    @Override
    public PmObjectSpace getObjectSpace()
    {
        return PmObjectSpace.LINK;
    }

    @Override
    public PmLink getPrototype(PmContext context)
    {
        return m_prototype;
    }

    public PmLinkClass getLinkClass()
    {
        return m_prototype.getLinkClass();
    }

    public PmTask getFromTask(PmContext context)
    {
        if (m_fromTask == null)
        {
            // The source task is only looked up, never instantiated. If it is absent the field
            // stays null, and the lookup repeats on the next call.
            m_fromTask = m_ctrlMapper.getTask((int) m_prototype.getFromTask(context).getId().getPrimaryId());
        }
        return m_fromTask;
    }

    public PmTask getToTask(PmContext context)
    {
        if (m_toTask == null)
        {
            // The target task is created through the instantiation utility when the mapper has
            // none, and the result is cached.
            PmTask protoToTask = m_prototype.getToTask(context);
            m_toTask = m_ctrlMapper.getTask((int) protoToTask.getId().getPrimaryId());
            if (m_toTask == null)
            {
                m_toTask = ImxInstantiationUtil.instantiateTask(context, m_ctrlMapper, protoToTask);
            }
        }
        return m_toTask;
    }

    @SuppressWarnings("unchecked")
    public <T extends PmControl> List<T> getSuccessors(PmContext context, Class<T> controlClass)
    {
        if (controlClass == null)
        {
            throw new NullPointerException("Argument controlClass cannot be null");
        }
        // Classes are matched by identity, so subclasses other than the two named ones fall
        // through to IllegalArgumentException. A link's only successor is its to task, and it
        // never has link successors.
        if ((controlClass == PmControl.class) || (controlClass == PmTask.class))
        {
            return Collections.singletonList((T) getToTask(context));
        }
        else if (controlClass == PmLink.class)
        {
            return Collections.emptyList();
        }
        throw new IllegalArgumentException(String.format("Invalid controlClass: %s", controlClass));
    }

    @SuppressWarnings("unchecked")
    public <T extends PmControl> List<T> getPredecessors(PmContext context, Class<T> controlClass)
    {
        if (controlClass == null)
        {
            throw new NullPointerException("Argument controlClass cannot be null");
        }
        if ((controlClass == PmControl.class) || (controlClass == PmTask.class))
        {
            // Mirrors getSuccessors, using the from task, so the single entry may be null when
            // that task is absent.
            return Collections.singletonList((T) getFromTask(context));
        }
        else if (controlClass == PmLink.class)
        {
            return Collections.emptyList();
        }
        throw new IllegalArgumentException(String.format("Invalid controlClass: %s", controlClass));
    }

    @Override
    public int getBlockId()
    {
        return m_prototype.getBlockId();
    }

    public boolean mayHaveMultipleSuccessors(PmContext context)
    {
        return false;
    }

    public boolean mayHaveMultiplePredecessors(PmContext context)
    {
        return false;
    }

    public PmModelEvent getEnterEvent()
    {
        if (m_enterEvent == null)
        {
            // The source is this link, with no data.
            m_enterEvent = PmModelEventFactory.newEvent(1, this, null);
        }
        return m_enterEvent;
    }

    @Override
    public String toString()
    {
        return String.format("ImxInstLink[%s]", m_id.getURI());
    }

    void recycle()
    {
        // Removal uses the old primary id, so it must come before m_id.reuse. For example, link 7
        // with the counter at 12 is removed as 7, re-added as 12, and the counter moves to 13.
        m_process.removeLink((int) m_id.getPrimaryId());
        reset();
        m_id.reuse(m_process.m_ctrlIdGen++);
        m_process.addLink(this);
        m_reused = true;
    }

    public boolean isReused()
    {
        return m_reused;
    }

    @Override
    void reset()
    {
        super.reset();
        // Bit 2 guards traits and bit 1 guards the counter, so unchanged values keep their
        // prototype copies without refetching.
        if ((m_changed & 2) > 0)
        {
            m_propTraits = m_prototype.getTraits();
        }
        if ((m_changed & 1) > 0)
        {
            m_propCounter = m_prototype.getCounter();
        }
        m_propStatus = Status.NOT_STARTED;
    }

    @Override
    void releaseAttrHolder()
    {
        super.releaseAttrHolder();
        int id = (int) m_id.getPrimaryId();
        // Releasing the attributes also unregisters the link from the process under its current
        // primary id.
        m_process.removeLink(id);
    }

    // =================================
    // Serialization/Deserialization API
    private void writeObject(ObjectOutputStream out)
        throws IOException, ClassNotFoundException
    {
        // Write order: version, object definition id, primary id, class id, details, traits, start
        // and completion dates, state, attribute holder, status, counter, then mapper, parent,
        // from and to ids. readObject reads them in exactly this order. A -1 marks a null value
        // and reads back as null.
        PmObjectOutputStream pmoos = PmSerializationUtil.getOOS(out);
        PmContext context = pmoos.getContext();
        ImxProcessS11nCtx iformS11nCtx = (ImxProcessS11nCtx) pmoos.getSerializationCtx();

        out.writeShort(1); // serialization version

        // Write ctrl id longs
        out.writeInt((int) m_id.getObjectDefId());
        out.writeInt((int) m_id.getPrimaryId());
        // Write ctrl id shorts
        out.writeShort(((IpmCtrlId) m_id).getDefInfo().getClassId());

        out.writeInt(m_details);
        out.writeInt(m_propTraits == null ? -1 : m_propTraits);

        out.writeLong(m_propStartDate == null ? -1 : m_propStartDate.getTime());
        out.writeLong(m_propCompletionDate == null ? -1 : m_propCompletionDate.getTime());
        out.writeShort(m_propState);

        if (m_attrHolder != null)
        {
            // Attribute values go through the serializer registry before the holder object itself
            // is written.
            ImAttrUtil.serializeAttrs(context, this, iformS11nCtx.getSerializerRegistry(), m_attrHolder.getAttrMap());
        }
        out.writeObject(m_attrHolder);

        // Control
        out.writeShort(m_propStatus.toCode());
        out.writeInt(m_propCounter);
        // Related objects are stored only as int primary ids, with -1 for none, to avoid writing
        // the task graph inline.
        out.writeInt(m_ctrlMapper == null ? -1 : (int) m_ctrlMapper.getPrimaryId());
        out.writeInt(m_parentTask == null ? -1 : (int) m_parentTask.getPrimaryId());
        // Link
        out.writeInt(m_fromTask == null ? -1 : (int) m_fromTask.getPrimaryId());
        out.writeInt(m_toTask == null ? -1 : (int) m_toTask.getPrimaryId());
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // The deserialization context must already hold the working process, since the prototype
        // and id are rebuilt from it.
        PmObjectInputStream pmois = PmSerializationUtil.getOIS(in);
        ImxProcessDsCtx dsCtx = (ImxProcessDsCtx) pmois.getDeserializationCtx();
        in.readShort(); // serialization version

        int objectDefId = in.readInt(); // objectDefId
        m_process = (ImxInstProcess) dsCtx.getWorkingProcess();
        long procDefId = ((ImxWuId) m_process.getId()).getObjectDefId();

        // The prototype is found by the process definition id plus the link definition id from the
        // stream.
        m_prototype = (IpmCompiledLink) pmois.getContext().getObjectFinder().findLink(null, procDefId, objectDefId);

        int primaryId = in.readInt(); // primaryId
        short classId = in.readShort(); // classId

        // Create work unit id
        ImxWuId processId = (ImxWuId) dsCtx.getWorkingProcess().getId();
        IpmDefInfo defInfo = new IpmDefInfoImpl(processId.getObjectDefId(), objectDefId, classId, PmObjectSpace.LINK);

        // The URI prefix comes from the current object finder, not from the stream.
        String uriPrefix = pmois.getContext().getObjectFinder().getUriPrefix();
        m_id = new ImxCtrlId(uriPrefix, defInfo, processId.getPrimaryId(), primaryId);

        // IModelObject fields
        m_details = in.readInt(); // details
        int propTraits = in.readInt();
        m_propTraits = propTraits == -1 ? null : propTraits;
        long propStartDate = in.readLong();
        m_propStartDate = propStartDate == -1 ? null : new Date(propStartDate);
        long propCompletionDate = in.readLong();
        m_propCompletionDate = propCompletionDate == -1 ? null : new Date(propCompletionDate);
        m_propState = in.readShort(); // state

        // This link stays the working object while its attribute holder is read, and is popped
        // once all fields are read.
        dsCtx.pushWorkingObject(this);

        m_attrHolder = (ImxAttrHolder) in.readObject();

        // Control
        m_propStatus = Status.fromCode(in.readShort()); // status
        m_propCounter = in.readInt(); // counter
        // We do not know referenced tasks/wunits. Cache primaryIds for now
        // ---Link refs
        ImxLinkRefData linkRefData = new ImxLinkRefData();
        linkRefData.ctrlMapperId = in.readInt(); // ctrlMapper
        linkRefData.parentTaskId = in.readInt(); // parentTask
        linkRefData.fromTaskId = in.readInt(); // fromTask
        linkRefData.toTaskId = in.readInt(); // toTask

        dsCtx.setLinkRefData(primaryId, linkRefData);

        dsCtx.popWorkingObject();
    }

    void resolveRefs(ImxProcessDsCtx dsCtx)
    {
        // The precondition is that readObject stored data for this primary id. The process must
        // already hold the referenced tasks; any field whose id is -1 stays null.
        ImxLinkRefData taskRefData = dsCtx.getLinkRefData((int) m_id.getPrimaryId());
        if (taskRefData.ctrlMapperId != -1)
        {
            // The mapper is looked up among the process's tasks and cast to ImxCtrlMapper.
            m_ctrlMapper = (ImxCtrlMapper) m_process.getTask(taskRefData.ctrlMapperId);
        }
        if (taskRefData.parentTaskId != -1)
        {
            m_parentTask = m_process.getTask(taskRefData.parentTaskId);
        }
        if (taskRefData.toTaskId != -1)
        {
            m_toTask = m_process.getTask(taskRefData.toTaskId);
        }
        if (taskRefData.fromTaskId != -1)
        {
            m_fromTask = m_process.getTask(taskRefData.fromTaskId);
        }
    }
}
