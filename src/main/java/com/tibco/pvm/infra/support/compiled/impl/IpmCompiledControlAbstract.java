/*
 * Holds the read-only compiled form of a process control that is tied to a parent task, a from
 * task and a to task. The constructor copies values from the control data and maps the three task
 * ids to compiled ids through the id mapper, storing -1 when the mapper has none. compile() must
 * then run so those ids turn into task objects taken from the owning process and the one-element
 * neighbour lists get built. Custom serialization writes the task objects themselves, and
 * readObject rebuilds the transient ids and lists from them. Each setter throws the exception that
 * getUnModifiableException returns.
 */
package com.tibco.pvm.infra.support.compiled.impl;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.api.token.PmTokenBlocker;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.util.IpmIdResolver;
import com.tibco.pvm.infra.support.compiled.IpmCompiledControl;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.infra.support.objdata.IpmControlData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class IpmCompiledControlAbstract extends IpmCompiledWorkUnitAbstract
    implements
        IpmCompiledControl {

    private static final long serialVersionUID = 2L;

    protected IpmCompiledProcess m_process;
    protected IpmCompiledTask m_fromTask;
    protected IpmCompiledTask m_toTask;
    private IpmCompiledTask m_parent;
    /**
     * Compiled ids, or -1 when absent. They are not serialized; readObject rebuilds them from the
     * primary ids of the restored tasks.
     */
    private transient long parentId;
    private transient long fromTaskId;
    private transient long toTaskId;
    private int m_index;
    private short m_tag;
    private int m_counter;
    private transient short classId;
    /**
     * The -1 default is always replaced by the constructor or readObject.
     */
    private int m_blockId = -1;

    /**
     * Built by buildTaskLists and left null until compile() or deserialization has run.
     */
    protected transient List<? extends PmControl> m_toTaskList;
    protected transient List<? extends PmControl> m_fromTaskList;


    protected IpmCompiledControlAbstract(PmContext _ctx, IpmCompiledProcess owner, IpmControlData controlData, IpmCmpIdMapper _idMapper) {
        super(_ctx, controlData);
        m_index = controlData.getIndexId();
        this.m_process = owner;

        Integer compiledId = _idMapper.getCompiledId(controlData.getParentId());
        // A null mapper result becomes the -1 sentinel that compile() checks; otherwise the
        // Integer is unboxed.
        this.parentId = compiledId == null ?-1 : compiledId.intValue();

        compiledId = _idMapper.getCompiledId(controlData.getFromTaskId());
        this.fromTaskId = compiledId == null ?-1 : compiledId.intValue();

        compiledId = _idMapper.getCompiledId(controlData.getToTaskId());
        this.toTaskId = compiledId == null ?-1 : compiledId.intValue();

        this.m_blockId = controlData.getBlockId();
        this.m_tag = controlData.getTag();
        this.m_counter = controlData.getCounter();
        this.classId = controlData.getClassId();
    }

    @Override
    public short getClassId() {
        return this.classId;
    }

    protected IpmCtrlId getCtrlId() {
        return (IpmCtrlId) this.m_id;
    }

    @Override
    public short getIndexId() {
        // Narrows the int index to short, so values outside the short range wrap, e.g. 40000 comes
        // back as -25536.
        return (short) m_index;
    }

    @Override
    public void compile() {
        if (this.parentId != -1) {
            // A -1 id leaves the matching task field null, which buildTaskLists then turns into an
            // empty list.
            this.m_parent = this.m_process.getTask((int) this.parentId);
        }
        if (this.fromTaskId != -1) {
            this.m_fromTask = this.m_process.getTask((int) this.fromTaskId);
        }
        if (this.toTaskId != -1) {
            this.m_toTask = this.m_process.getTask((int) this.toTaskId);
        }

        // Must follow task resolution; run earlier, both lists would come out empty.
        buildTaskLists();
    }

    /**
     * Each list holds zero or one task and is unmodifiable, so getSuccessors and getPredecessors
     * can return it without copying.
     */
    private void buildTaskLists() {
        if (m_toTask == null) {
            m_toTaskList = Collections.emptyList();
        } else {
            List<PmTask> successors=new ArrayList<PmTask>(1);
            successors.add(m_toTask);
            m_toTaskList = Collections.unmodifiableList(successors);
        }

        if (m_fromTask == null) {
            m_fromTaskList = Collections.emptyList();
        } else {
            List<PmTask> successors=new ArrayList<PmTask>(1);
            successors.add(m_fromTask);
            m_fromTaskList = Collections.unmodifiableList(successors);
        }
    }


    public <T extends PmControl> T findRelativeToThis(PmContext context, T defControl)
    {
        throw new UnsupportedOperationException();
    }


    /**
     * A compiled control is never paused.
     */
    public boolean isPaused(PmContext context) {
        return false;
    }

    public PmModule getModule(PmContext _ctx) {
        return this.m_process.getModule(_ctx);
    }

    /**
     * Same result as getModule; both ask the owning process.
     */
    public PmModule getOwnerModule(PmContext _ctx) {
        return this.m_process.getModule(_ctx);
    }

    @Override
    public PmProcess getProcess(PmContext _ctx) {
        return this.m_process;
    }

    @Override
    public PmTask getParent(PmContext _ctx) {
        return this.m_parent;
    }

    @Override
    public long getObjectDefId() {
        // Both definition ids come from m_id cast to IpmCtrlId, so they fail with
        // ClassCastException if m_id is another id type.
        return getCtrlId().getDefInfo().getObjectDefId();
    }

    @Override
    public long getProcessDefId() {
        return getCtrlId().getDefInfo().getProcessDefId();
    }

    @Override
    public void setCounter(PmContext _ctx, int _newCount) {
        throw getUnModifiableException();
    }

    @Override
    public int getCounter(PmContext _ctx) {
        return m_counter;
    }

    @Override
    public int getCounter() {
        return this.m_counter;
    }

    public short getTag(PmContext _ctx) {
        return this.m_tag;
    }

    @Override
    public long getParentId() {
        return this.parentId;
    }

    @Override
    public long getToTaskId() {
        return this.toTaskId;
    }

    @Override
    public long getFromTaskId() {
        return this.fromTaskId;
    }

    @Override
    public short getTag() {
        return this.m_tag;
    }

    @Override
    public IpmCtrlId getCtrlId(IpmIdResolver resolver) {
        return getCtrlId();
    }

    public void setTag(PmContext _ctx, short _tag) {
        throw getUnModifiableException();
    }

    // detail flag 256: path starter
    public boolean isPathStarter(PmContext _ctx) {
        return hasDetail(256);
    }

    @Override
    public boolean isPathStarter() {
        return hasDetail(256);
    }

    @Override
    public void setPathStarter(PmContext _ctx, boolean _isStarter) {
        throw getUnModifiableException();
    }

    public void setTokenBlocker(PmContext _ctx, PmTokenBlocker _blocker) {
        throw getUnModifiableException();
    }

    // detail flag 512: path stopper
    @Override
    public boolean isPathStopper(PmContext _ctx) {
        return hasDetail(512);
    }

    @Override
    public PmTokenBlocker getTokenBlocker(PmContext _ctx) {
        // The blocker is read from the "__TokenBlocker" attribute; the result is null when that
        // attribute is missing.
        PmTokenBlocker filter = null;
        PmAttribute attr = this.getAttribute(_ctx, "__TokenBlocker");
        if(attr != null)
        {
            filter = (PmTokenBlocker)attr.getValue();
        }

        return filter;
    }

    /**
     * A compiled control carries no runtime token, so both getToken variants return null.
     */
    public PmToken getToken() {
        return null;
    }

    @Override
    public PmToken getToken(PmContext _ctx) {
        return null;
    }

    public PmControl.Status getStatus() {
        // The status is fixed at NOT_STARTED because compiled controls never run.
        return PmControl.Status.NOT_STARTED;
    }

    @Override
    public int getBlockId() {
        return m_blockId;
    }

    public void setStatus(PmContext _ctx, PmControl.Status _status) {
        throw getUnModifiableException();
    }

    /**
     * The order of writes must match readObject exactly. The transient ids and lists are not
     * written; classId is written explicitly even though it is transient.
     */
    private void writeObject(ObjectOutputStream out) throws IOException,
            ClassNotFoundException {
        out.writeObject(this.m_process);
        out.writeObject(this.m_parent);
        out.writeObject(this.m_fromTask);
        out.writeObject(this.m_toTask);
        out.writeShort(m_tag);
        out.writeInt(m_counter);
        out.writeShort(this.classId);

        out.writeInt(this.m_index);
        out.writeInt(this.m_blockId);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        this.m_process = (IpmCompiledProcess) in.readObject();
        this.m_parent = (IpmCompiledTask) in.readObject();
        this.m_fromTask = (IpmCompiledTask) in.readObject();
        this.m_toTask = (IpmCompiledTask) in.readObject();
        m_tag = in.readShort();
        m_counter = in.readInt();
        this.classId = in.readShort();

        m_index = in.readInt();
        m_blockId = in.readInt();

        // Ids are rebuilt from the restored tasks' primary ids, with -1 for an absent task, so
        // deserialized objects need no compile() call.
        this.parentId = this.m_parent == null ? -1 : this.m_parent.getPrimaryId();
        this.toTaskId = this.m_toTask == null ? -1 : this.m_toTask.getPrimaryId();
        this.fromTaskId = this.m_fromTask == null ? -1 : this.m_fromTask.getPrimaryId();

        // The transient lists are rebuilt here because serialization does not carry them.
        buildTaskLists();
    }
}
