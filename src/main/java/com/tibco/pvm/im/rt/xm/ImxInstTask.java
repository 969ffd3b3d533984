/*
 * Runtime instance of a task inside a process instance, built from a compiled prototype task that
 * supplies its details bits, traits, counter, task class and block id. Child tasks, child links
 * and successor and predecessor links are created or looked up on first access, and only when the
 * matching bit in m_details is set. Direct neighbours are resolved through the shared control
 * mapper by the prototype's primary id. Serialization writes references as integer ids; readObject
 * parks them in ImxTaskRefData, and resolveTaskRefs must run afterwards, once every task and link
 * of the process exists. Reaching DONE outside a multi-instance mapper tears the task and its
 * children out of the process.
 */
package com.tibco.pvm.im.rt.xm;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmTaskClass;
import com.tibco.pvm.im.rt.xm.util.ImxAttrHolder;
import com.tibco.pvm.im.rt.xm.util.ImxCtrlId;
import com.tibco.pvm.im.rt.xm.util.ImxCtrlMapper;
import com.tibco.pvm.im.rt.xm.util.ImxInstantiationUtil;
import com.tibco.pvm.im.rt.xm.util.ImxWuId;
import com.tibco.pvm.im.rt.xm.util.s11n.ImxProcessDsCtx;
import com.tibco.pvm.im.rt.xm.util.s11n.ImxProcessS11nCtx;
import com.tibco.pvm.im.rt.xm.util.s11n.ImxTaskRefData;
import com.tibco.pvm.im.shared.attr.ImAttrUtil;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmDefInfo;
import com.tibco.pvm.infra.api.id.IpmWuId;
import com.tibco.pvm.infra.api.impl.id.IpmDefInfoImpl;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.util.s11n.PmObjectInputStream;
import com.tibco.pvm.util.s11n.PmObjectOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public abstract class ImxInstTask extends ImxInstControl implements PmTask {

    /**
     * Compiled definition this instance mirrors. It is the source of every lazily built list and
     * of the values restored by reset and reuseTask; readObject finds it again through the object
     * finder.
     */
    protected IpmCompiledTask m_prototype;

    // created lazily from the prototype or restored on deserialization
    private volatile List<PmTask> m_childTasks;
    /**
     * Volatile like m_childTasks, so a reader that sees it non-null also sees the fully built list
     * that loadChildLinks assigned last.
     */
    private volatile List<PmLink> m_childLinks;
    /**
     * Filled by loadSuccessorLinks or by resolveTaskRefs. Plain fields, written only inside the
     * synchronized loaders or during deserialization.
     */
    private List<PmLink> m_succLinks;
    private List<PmLink> m_predLinks;

    /**
     * Set only by reuseTask; reset() leaves it as it is.
     */
    private boolean m_reused; // if this task is a reused instance?
    /**
     * Built once on the first getEnterEvent call and then reused.
     */
    private PmModelEvent m_enterEvent;

    protected ImxInstTask() {
    }

    protected ImxInstTask(IpmCompiledTask prototype, ImxInstProcess process,
            ImxInstTask parentTask, ImxCtrlMapper ctrlMapper) {
        // The order matters: the id must exist before registration. The mapper is keyed by the
        // prototype's primary id, which is the key getDirectSuccessor and getDirectPredecessor
        // look up. The process registration comes last, after the copied prototype state is in
        // place.
        super(process, parentTask, ctrlMapper);
        m_prototype = prototype;
        m_id = newId(prototype, process);
        m_details = prototype.getDetails();
        m_propTraits = prototype.getTraits();
        m_propCounter = prototype.getCounter();
        if (ctrlMapper != null) {
            ctrlMapper.putTask((int) prototype.getPrimaryId(), this);
        }
        m_process.addTask(this);
    }

    @Override
    protected IpmCompiledTask getPrototype() {
        return m_prototype;
    }

    @Override
    public PmObjectSpace getObjectSpace() {
        return PmObjectSpace.TASK;
    }

    @Override
    public PmTask getPrototype(PmContext context) {
        return m_prototype;
    }

    /**
     * Whether children run in a block comes only from the prototype, so it cannot be changed per
     * instance.
     */
    public void enableRunChildrenInBlock(PmContext context, boolean runChildrenInBlock) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean runChildrenInBlock(PmContext context) {
        return m_prototype.runChildrenInBlock(context);
    }

    /**
     * Forwards to the process work scheduler with fixed scheduling arguments. The cast means a
     * model event that is not a PmObjectEvent fails with ClassCastException.
     */
    public void scheduleModelEventStartBlock(PmContext context, PmModelEvent event) {
        if (event == null) {
            throw new NullPointerException("Event cannot be null");
        }
        m_process.getProcessWork().scheduleEvent(context, this, (PmObjectEvent) event,
                (short) 2000, 1, false);
    }

    /**
     * XA is never required for instance tasks, and the setter below ignores its argument.
     */
    public boolean isXARequired(PmContext context) {
        return false;
    }

    public void setXARequired(PmContext context, boolean xaRequired) {
    }

    @Override
    public PmTaskClass getTaskClass() {
        return m_prototype.getTaskClass();
    }

    /**
     * On DONE the attribute holder is released, which also removes this task and its children from
     * the process and from its parent. Tasks under a multi-instance mapper are kept.
     */
    @Override
    public void setStatus(PmContext context, Status status) {
        super.setStatus(context, status);
        if (status == PmControl.Status.DONE && (m_ctrlMapper == null || !m_ctrlMapper.isMI())) {
            releaseAttrHolder();
        }
    }

    @Override
    public int getBlockId() {
        return m_prototype.getBlockId();
    }

    /**
     * Answers from the details bit alone, without loading any children.
     */
    @Override
    public boolean hasChildTasks(PmContext context) {
        if ((m_details & 0x8000) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public List<PmTask> getChildTasks(PmContext context, Short tag) {
        if ((m_details & 0x8000) == 0) {
            return Collections.emptyList();
        }
        // Unsynchronized first check; the synchronized loaders check again, so concurrent callers
        // build each list only once.
        if (m_childTasks == null) {
            // child links are loaded together with the child tasks
            loadChildTasks(context);
            loadChildLinks(context);
        }
        // A null tag returns a read-only view of the shared list. A tag returns a new mutable list
        // holding only children whose getTag equals it, so tag 3 keeps only children tagged 3.
        if (tag == null) {
            return Collections.unmodifiableList(m_childTasks);
        }
        List<PmTask> tasks = new ArrayList<PmTask>();
        for (int i = 0; i < m_childTasks.size(); i++) {
            PmTask childTask = m_childTasks.get(i);
            if (tag.equals(childTask.getTag(context))) {
                tasks.add(childTask);
            }
        }
        return tasks;
    }

    /**
     * Each new child registers itself with the process and mapper in its constructor.
     * Multi-instance definitions get an ImxMiTaskMaster and all others an ImxInstBaseTask. The
     * list is published only after it is complete.
     */
    private synchronized void loadChildTasks(PmContext context) {
        if (m_childTasks != null) {
            return;
        }
        List defChildTasks = m_prototype.getChildTasks(context, null);
        List<PmTask> childTasks = new ArrayList<PmTask>(defChildTasks.size());
        for (int i = 0; i < defChildTasks.size(); i++) {
            PmTask defChildTask = (PmTask) defChildTasks.get(i);
            ImxInstTask childTask;
            if (defChildTask.getTaskClass() == PmTaskClass.MULTI_INSTANCE) {
                childTask = new ImxMiTaskMaster((IpmCompiledTask) defChildTask, m_process, this, m_ctrlMapper);
            } else {
                childTask = new ImxInstBaseTask((IpmCompiledTask) defChildTask, m_process, this, m_ctrlMapper);
            }
            childTasks.add(childTask);
        }
        m_childTasks = childTasks;
    }

    @Override
    public List<PmLink> getChildLinks(PmContext context, Short tag) {
        // Child links have their own details bit, so links can exist without any child task being
        // loaded first.
        if ((m_details & 0x10000) == 0) {
            return Collections.emptyList();
        }
        if (m_childLinks == null) {
            loadChildLinks(context);
        }
        if (tag == null) {
            return Collections.unmodifiableList(m_childLinks);
        }
        List<PmLink> links = new ArrayList<PmLink>();
        for (int i = 0; i < m_childLinks.size(); i++) {
            PmLink childLink = m_childLinks.get(i);
            if (tag.equals(childLink.getTag(context))) {
                links.add(childLink);
            }
        }
        return links;
    }

    /**
     * Every definition link becomes a new ImxInstLink owned by this task and sharing its mapper.
     */
    private synchronized void loadChildLinks(PmContext context) {
        if (m_childLinks != null) {
            return;
        }
        List defChildLinks = m_prototype.getChildLinks(context, null);
        List<PmLink> childLinks = new ArrayList<PmLink>(defChildLinks.size());
        for (int i = 0; i < defChildLinks.size(); i++) {
            ImxInstLink childLink = new ImxInstLink((IpmCompiledLink) defChildLinks.get(i), m_process, this,
                    m_ctrlMapper);
            childLinks.add(childLink);
        }
        m_childLinks = childLinks;
    }

    @Override
    public List<PmTask> getBoundaryChildTasks(PmContext context,
            BoundaryType boundaryType, Short tag) {
        // A null boundary type is rejected before the details check, even for tasks without
        // children.
        if (boundaryType == null) {
            throw new NullPointerException("BoundaryType cannot be null");
        }
        if ((m_details & 0x8000) == 0) {
            return Collections.emptyList();
        }
        if (m_childTasks == null) {
            loadChildTasks(context);
            loadChildLinks(context);
        }
        List<PmTask> tasks = new ArrayList<PmTask>();
        // 2359296 equals 0x200000 | 0x40000, the bits getDirectPredecessor and getPredecessorLinks
        // test, and 1179648 equals 0x100000 | 0x20000, the successor bits. So INITIAL keeps
        // children with no predecessors and the other type keeps children with no successors.
        int detail = (boundaryType == BoundaryType.INITIAL) ?
                2359296
                : 1179648;
        for (int i = 0; i < m_childTasks.size(); i++) {
            ImxInstTask childTask = (ImxInstTask) m_childTasks.get(i);
            if ((childTask.m_details & detail) == 0) {
                tasks.add(childTask);
            }
        }
        return tasks;
    }

    @Override
    public PmTask getDirectSuccessor(PmContext context) {
        // When the bit is set a mapper is required. If the mapper has no task for the id, m_toTask
        // stays null and the lookup is repeated on the next call.
        if ((m_details & 0x100000) == 0) {
            return null;
        } else if (m_toTask == null) {
            m_toTask = m_ctrlMapper.getTask((int) (m_prototype.getDirectSuccessor(context)
                    .getId().getPrimaryId()));
        }
        return m_toTask;
    }

    public PmTask getDirectPredecessor(PmContext context) {
        if ((m_details & 0x200000) == 0) {
            // Mirrors getDirectSuccessor, using the predecessor bit and the m_fromTask cache.
            return null;
        } else if (m_fromTask == null) {
            m_fromTask = m_ctrlMapper.getTask((int) (m_prototype.getDirectPredecessor(context)
                    .getId().getPrimaryId()));
        }
        return m_fromTask;
    }

    @Override
    public List<PmLink> getSuccessorLinks(PmContext context) {
        if ((m_details & 0x20000) == 0) {
            return Collections.emptyList();
        }
        // Returns the cached read-only list, so every caller sees the same instance.
        if (m_succLinks == null) {
            loadSuccessorLinks(context);
        }
        return m_succLinks;
    }

    private synchronized void loadSuccessorLinks(PmContext context) {
        if (m_succLinks != null) {
            return;
        }
        // Reuses the link instance the mapper already holds for each definition link and
        // instantiates one only when the mapper has none, so two tasks sharing a link get the same
        // object.
        List defLinks = m_prototype.getSuccessorLinks(context);
        List<PmLink> succLinks = new ArrayList<PmLink>(defLinks.size());
        for (int i = 0; i < defLinks.size(); i++) {
            PmLink defLink = (PmLink) defLinks.get(i);
            PmLink succLink = m_ctrlMapper.getLink((int) defLink.getId().getPrimaryId());
            if (succLink == null) {
                succLink = ImxInstantiationUtil.instantiateLink(context, m_ctrlMapper, defLink);
            }
            succLinks.add(succLink);
        }
        m_succLinks = Collections.unmodifiableList(succLinks);
    }

    @Override
    public List<PmLink> getPredecessorLinks(PmContext context) {
        if ((m_details & 0x40000) == 0) {
            return Collections.emptyList();
        }
        if (m_predLinks == null) {
            loadPredecessorLinks(context);
        }
        return m_predLinks;
    }

    private synchronized void loadPredecessorLinks(PmContext context) {
        if (m_predLinks != null) {
            return;
        }
        // Unlike the successor loader, nothing is instantiated here: each entry is whatever the
        // mapper holds for that link's id.
        List defLinks = m_prototype.getPredecessorLinks(context);
        List<PmLink> predLinks = new ArrayList<PmLink>(defLinks.size());
        for (int i = 0; i < defLinks.size(); i++) {
            predLinks.add(m_ctrlMapper.getLink((int) ((PmLink) defLinks.get(i)).getId().getPrimaryId()));
        }
        m_predLinks = Collections.unmodifiableList(predLinks);
    }

    @Override
    public <T extends PmControl> List<T> getSuccessors(PmContext context, Class<T> controlClass) {
        // Classes are matched by identity, so only PmControl, PmLink and PmTask are accepted; any
        // other class, subtypes included, reaches the IllegalArgumentException.
        if (controlClass == null) {
            throw new NullPointerException("Argument controlClass cannot be null");
        }
        if (controlClass == PmControl.class) {
            List successors;
            List links = getSuccessorLinks(context);
            // Without a direct successor the link list is returned as is. Otherwise a copy lists
            // the links first and the task last, so two links plus a direct successor give three
            // entries.
            if ((m_details & 0x100000) == 0) {
                successors = links;
            } else {
                successors = new ArrayList(links.size() + 1);
                successors.addAll(links);
                PmControl directSuccessor = getDirectSuccessor(context);
                if (directSuccessor != null) {
                    successors.add(directSuccessor);
                }
            }
            return successors;
        } else if (controlClass == PmLink.class) {
            return (List<T>) getSuccessorLinks(context);
        } else if (controlClass == PmTask.class) {
            // A PmTask request is answered from the direct successor alone, never from the links.
            PmControl directSuccessor = getDirectSuccessor(context);
            if (directSuccessor != null) {
                return Collections.singletonList((T) directSuccessor);
            } else {
                return Collections.emptyList();
            }
        }
        throw new IllegalArgumentException(
                String.format("Invalid controlClass: %s", controlClass));
    }

    @Override
    public <T extends PmControl> List<T> getPredecessors(PmContext context,
            Class<T> controlClass) {
        if (controlClass == null) {
            throw new NullPointerException("Argument controlClass cannot be null");
        }
        // Same scheme as getSuccessors, built from predecessor links and the direct predecessor.
        if (controlClass == PmControl.class) {
            List predecessors;
            List links = getPredecessorLinks(context);
            if ((m_details & 0x200000) == 0) {
                predecessors = links;
            } else {
                predecessors = new ArrayList(links.size() + 1);
                predecessors.addAll(links);
                PmControl directPred = getDirectPredecessor(context);
                if (directPred != null) {
                    predecessors.add(directPred);
                }
            }
            return predecessors;
        } else if (controlClass == PmLink.class) {
            return (List<T>) getPredecessorLinks(context);
        } else if (controlClass == PmTask.class) {
            PmControl directPredecessor = getDirectPredecessor(context);
            if (directPredecessor != null) {
                return Collections.singletonList((T) directPredecessor);
            } else {
                return Collections.emptyList();
            }
        }
        throw new IllegalArgumentException(
                String.format("Invalid controlClass: %s", controlClass));
    }

    /**
     * The task graph is fixed by the prototype, so no structural change is allowed on an instance.
     */
    public void setDirectSuccessor(PmContext context, PmTask successorTask) {
        throw new UnsupportedOperationException();
    }

    public PmTask createChildTask(PmContext context, PmObjectType taskType, String name) {
        throw new UnsupportedOperationException();
    }

    public PmTask createChildTask(PmContext context, PmObjectType taskType, String name,
            PmTaskClass taskCls) {
        throw new UnsupportedOperationException();
    }

    public PmLink createChildLink(PmContext context, PmObjectType linkType, String name,
            PmTask fromTask, PmTask toTask, PmLinkClass linkCls) {
        throw new UnsupportedOperationException();
    }

    public PmLink createChildLink(PmContext context, PmObjectType linkType, String name,
            PmTask fromTask, PmTask toTask) {
        throw new UnsupportedOperationException();
    }

    public PmModelEvent getEnterEvent() {
        // Not synchronized; two threads racing here may each build an event, and the last write
        // wins.
        if (m_enterEvent == null) {
            m_enterEvent = PmModelEventFactory.newEvent(1, this, null);
        }
        return m_enterEvent;
    }

    public void reset(PmContext context) {
        reset();
    }

    /**
     * Instances are fully set up by their constructor and the lazy loaders, so nothing is left to
     * do here.
     */
    public void instantiate(PmContext context) {
    }

    @Override
    public String toString() {
        return String.format("ImxInstTask[%s]", m_id.getURI());
    }

    void reuseTask() {
        // Removal must use the old id before it is changed below, or the stale entry would stay in
        // the process. Traits and counter are restored from the prototype unconditionally, unlike
        // reset. With m_ctrlIdGen at 7 the id reuses 7 and the generator moves to 8.
        m_process.removeTask((int) (m_id.getPrimaryId()));
        reset();
        m_propCounter = m_prototype.getCounter();
        m_propTraits = m_prototype.getTraits();
        m_id.reuse(m_process.m_ctrlIdGen++);
        m_process.addTask(this);
        m_reused = true;
    }

    public boolean isReused() {
        return m_reused;
    }

    @Override
    public void reset() {
        super.reset();
        // Bit 2 of m_changed marks modified traits and bit 1 a modified counter; only changed
        // values are restored from the prototype. The status always returns to NOT_STARTED.
        if ((m_changed & 2) > 0) {
            m_propTraits = m_prototype.getTraits();
        }
        if ((m_changed & 1) > 0) {
            m_propCounter = m_prototype.getCounter();
        }
        m_propStatus = Status.NOT_STARTED;
    }

    /**
     * Children are released depth first, and each child removes itself from this task's child list
     * during that release. That is why the iteration runs over a copy of the list, and why the list
     * is then cleared and set to null.
     */
    @Override
    void releaseAttrHolder() {
        super.releaseAttrHolder();
        if (m_childTasks != null) {
            // children shall be removed from process model too
            for (PmTask childTask : new ArrayList<PmTask>(m_childTasks)) {
                ((ImxInstTask) childTask).releaseAttrHolder();
            }
            m_childTasks.clear();
            m_childTasks = null;
        }

        if (m_childLinks != null) {
            for (PmLink childLink : m_childLinks) {
                ((ImxInstLink) childLink).releaseAttrHolder();
            }
            m_childLinks.clear();
            m_childLinks = null;
        }

        // After the children are gone this task leaves the process under its current id and then
        // detaches from its parent's child list.
        int id = (int) m_id.getPrimaryId();
        m_process.removeTask(id);
        if (m_parentTask != null) {
            m_parentTask.removeChildTask(this);
        }
    }


    /**
     * Called by a child while it releases itself, including while the parent is iterating over its
     * own copy of the list.
     */
    private void removeChildTask(ImxInstTask task) {
        m_childTasks.remove(task);
    }

    protected void writeObject(PmObjectOutputStream out) throws IOException,
            ClassNotFoundException {
        // The write order here must match readObject field for field. Null traits, dates and
        // references are written as -1, and long ids are narrowed to int.
        PmContext context = out.getContext();
        ImxProcessS11nCtx s11nCtx = (ImxProcessS11nCtx) out.getSerializationCtx();
        out.writeInt((int) m_id.getObjectDefId());
        out.writeInt((int) m_id.getPrimaryId()); // instId
        out.writeShort(((IpmCtrlId) m_id).getDefInfo().getClassId()); // objectTypeId

        out.writeInt(m_details);
        out.writeInt(m_propTraits == null ? -1 : m_propTraits);
        out.writeLong(m_propStartDate == null ? -1L : m_propStartDate.getTime());
        out.writeLong(m_propCompletionDate == null ? -1L : m_propCompletionDate.getTime());
        out.writeShort(m_propState);

        // Attribute values go through the serializer registry before the holder itself is written.
        if (m_attrHolder != null) {
            ImAttrUtil.serializeAttrs(context, this, s11nCtx.getSerializerRegistry(),
                    m_attrHolder.getAttrMap());
        }
        out.writeObject(m_attrHolder);

        out.writeShort(m_propStatus.toCode());
        out.writeInt(m_propCounter);

        out.writeInt(m_ctrlMapper == null ? -1 : (int) m_ctrlMapper.getPrimaryId());
        out.writeInt(m_parentTask == null ? -1 : (int) m_parentTask.getPrimaryId());
        out.writeInt(m_fromTask == null ? -1 : (int) m_fromTask.getPrimaryId());
        out.writeInt(m_toTask == null ? -1 : (int) m_toTask.getPrimaryId());

        // Only loaded lists are written. An unloaded list writes 0, comes back as null and is
        // rebuilt lazily from the prototype after restore.
        int size = m_childTasks == null ? 0 : m_childTasks.size();
        out.writeInt(size);
        if (size > 0) {
            for (PmTask task : m_childTasks) {
                out.writeInt((int) task.getId().getPrimaryId());
            }
        }

        size = m_childLinks == null ? 0 : m_childLinks.size();
        out.writeInt(size);
        if (size > 0) {
            for (PmLink link : m_childLinks) {
                out.writeInt((int) link.getId().getPrimaryId());
            }
        }

        size = m_succLinks == null ? 0 : m_succLinks.size();
        out.writeInt(size);
        if (size > 0) {
            for (PmLink link : m_succLinks) {
                out.writeInt((int) link.getId().getPrimaryId());
            }
        }

        size = m_predLinks == null ? 0 : m_predLinks.size();
        out.writeInt(size);
        if (size > 0) {
            for (PmLink link : m_predLinks) {
                out.writeInt((int) link.getId().getPrimaryId());
            }
        }
    }

    protected void readObject(PmObjectInputStream in) throws IOException,
            ClassNotFoundException {
        ImxProcessDsCtx dsCtx = (ImxProcessDsCtx) in.getDeserializationCtx();
        // The owning process comes from the deserialization context and is read before the
        // prototype and id, since both are rebuilt from its definition and primary ids.
        m_process = (ImxInstProcess) dsCtx.getWorkingProcess();
        int objectDefId = in.readInt();
        long processDefId = ((IpmWuId) m_process.getId()).getObjectDefId();
        m_prototype = (IpmCompiledTask) in.getContext().getObjectFinder().findTask(null,
                processDefId, objectDefId);
        int primaryId = in.readInt();
        short classId = in.readShort();
        ImxWuId processId = (ImxWuId) dsCtx.getWorkingProcess().getId();
        IpmDefInfo defInfo = new IpmDefInfoImpl(processId.getObjectDefId(), objectDefId,
                classId, PmObjectSpace.TASK);
        String uriPrefix = in.getContext().getObjectFinder().getUriPrefix();
        m_id = new ImxCtrlId(uriPrefix, defInfo, processId.getPrimaryId(), primaryId);

        m_details = in.readInt();
        int propTraits = in.readInt();
        m_propTraits = propTraits == -1 ? null : propTraits;
        long propStartDate = in.readLong();
        m_propStartDate = propStartDate == -1 ? null : new Date(propStartDate);
        long propCompletionDate = in.readLong();
        m_propCompletionDate = propCompletionDate == -1 ? null : new Date(propCompletionDate);
        m_propState = in.readShort();
        // This task is pushed as the working object while its attribute holder is read and popped
        // at the end, so nested reads can find their owner.
        dsCtx.pushWorkingObject(this);
        m_attrHolder = (ImxAttrHolder) in.readObject();

        m_propStatus = PmControl.Status.fromCode(in.readShort());
        m_propCounter = in.readInt();

        // An existing entry for this id is reused. Reference ids are only stored here, because the
        // objects they name may not be read yet.
        ImxTaskRefData refData = dsCtx.getTaskRefData(primaryId);
        if (refData == null) {
            refData = new ImxTaskRefData();
        }
        refData.ctrlMapperId = in.readInt();
        refData.parentTaskId = in.readInt();
        refData.fromTaskId = in.readInt();
        refData.toTaskId = in.readInt();

        // A count of 0 leaves the array null, which resolveTaskRefs treats as a list that was
        // never loaded.
        int size = in.readInt();
        if (size > 0) {
            int[] childTaskIds = new int[size];
            for (int i = 0; i < size; i++) {
                childTaskIds[i] = (in.readInt());
            }
            refData.childTaskIds = childTaskIds;
        }

        size = in.readInt();
        if (size > 0) {
            int[] childLinkIds = new int[size];
            for (int i = 0; i < size; i++) {
                childLinkIds[i] = (in.readInt());
            }
            refData.childLinkIds = childLinkIds;
        }

        size = in.readInt();
        if (size > 0) {
            int[] succLinkIds = new int[size];
            for (int i = 0; i < size; i++) {
                succLinkIds[i] = (in.readInt());
            }
            refData.succLinkIds = succLinkIds;
        }

        size = in.readInt();
        if (size > 0) {
            int[] predLinkIds = new int[size];
            for (int i = 0; i < size; i++) {
                predLinkIds[i] = (in.readInt());
            }
            refData.predLinkIds = predLinkIds;
        }
        dsCtx.setTaskRefData(primaryId, refData);

        dsCtx.popWorkingObject();
    }

    /**
     * Requires readObject to have stored an entry for this task's id; otherwise the field access
     * below fails. It must run after every task and link of the process is registered.
     */
    void resolveTaskRefs(ImxProcessDsCtx dsCtx) {
        ImxTaskRefData taskRefData = dsCtx.getTaskRefData((int) m_id.getPrimaryId());
        if (taskRefData.parentTaskId != -1) {
            m_parentTask = m_process.getTask(taskRefData.parentTaskId);
        }
        if (taskRefData.ctrlMapperId != -1) {
            // The mapper id is looked up among the process's tasks and cast, so the mapper must be
            // a task registered in the process.
            m_ctrlMapper = (ImxCtrlMapper) (m_process.getTask(taskRefData.ctrlMapperId));
        }
        if (taskRefData.toTaskId != -1) {
            m_toTask = m_process.getTask(taskRefData.toTaskId);
        }
        if (taskRefData.fromTaskId != -1) {
            m_fromTask = m_process.getTask(taskRefData.fromTaskId);
        }
        if (taskRefData.childTaskIds != null) {
            m_childTasks = new ArrayList<PmTask>(taskRefData.childTaskIds.length);
            for (int taskId : taskRefData.childTaskIds) {
                m_childTasks.add(m_process.getTask(taskId));
            }
        }
        if (taskRefData.childLinkIds != null) {
            m_childLinks = new ArrayList<PmLink>(taskRefData.childLinkIds.length);
            for (int linkId : taskRefData.childLinkIds) {
                m_childLinks.add(m_process.getLink(linkId));
            }
        }
        // Restored link lists are plain ArrayLists, not wrapped like those built by the loaders.
        if (taskRefData.predLinkIds != null) {
            m_predLinks = new ArrayList<PmLink>(taskRefData.predLinkIds.length);
            for (int linkId : taskRefData.predLinkIds) {
                m_predLinks.add(m_process.getLink(linkId));
            }
        }
        if (taskRefData.succLinkIds != null) {
            m_succLinks = new ArrayList<PmLink>(taskRefData.succLinkIds.length);
            for (int linkId : taskRefData.succLinkIds) {
                m_succLinks.add(m_process.getLink(linkId));
            }
        }
    }
}
