/*
 * Represents one instance of a multi-instance task, holding its own instance number, instance
 * state and instance status while passing nearly every shared task operation (attributes, links,
 * dates, counter, state, status, deletion) to the master it was built from. It also acts as the
 * control mapper for work units created inside this instance, resolving a definition id first to
 * itself, then to its own task and link tables, then through the parent's mapper. The master
 * recycles a slave once its instance status becomes DONE, and reuseInstance readies it for a new
 * instance id. On serialization it writes master and table entries as ids, which readObject parks
 * in the deserialization context until resolveTaskRefs turns them back into objects.
 */
package com.tibco.pvm.im.rt.xm;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.exceptions.PmAttributeNotFoundException;
import com.tibco.pvm.api.exceptions.PmBulkSetException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmMultiInstanceTask;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmAttributed;
import com.tibco.pvm.im.rt.xm.util.ImxCtrlMapper;
import com.tibco.pvm.im.rt.xm.util.IntHashMap;
import com.tibco.pvm.im.rt.xm.util.s11n.ImxProcessDsCtx;
import com.tibco.pvm.im.rt.xm.util.s11n.ImxTaskRefData;
import com.tibco.pvm.util.s11n.PmObjectInputStream;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImxMiTaskSlave extends ImxInstTask implements PmMultiInstanceTask, ImxCtrlMapper, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Maps definition ids to the task instances created inside this instance; filled through
     * putTask and read first by getTask before falling back to the parent's mapper.
     */
    private IntHashMap<ImxInstTask> m_defToTaskMap = new IntHashMap<ImxInstTask>();
    /**
     * Link counterpart of m_defToTaskMap, filled through putLink and read by getLink.
     */
    private IntHashMap<ImxInstLink> m_defToLinkMap = new IntHashMap<ImxInstLink>();
    /**
     * Target of every delegated call; after deserialization it stays as read until resolveTaskRefs
     * looks it up by id.
     */
    private ImxMiTaskMaster m_masterMI;
    /**
     * Per-slave instance number, returned by getInstanceId and getInstanceNum and replaced by
     * reuseInstance when the slave is reused.
     */
    private int m_propInstanceId;
    /**
     * Definition id of the master's prototype, so getTask can answer for this slave itself without
     * a map lookup.
     */
    private final int m_defId;

    public ImxMiTaskSlave (ImxMiTaskMaster masterMI, int instanceId) {
        // The slave is built on the master's own prototype and process, with the master as its
        // parent task.
        super(masterMI.getPrototype(), masterMI.getInstProcess(), masterMI, null);

        m_masterMI = masterMI;
        m_propInstanceId = instanceId;
        // Makes this slave the mapper that work units inside the instance consult, so their
        // lookups hit this slave's tables before the parent's.
        m_ctrlMapper = this;
        // The prototype's primary id is narrowed to int to match the int keys used by getTask.
        m_defId = (int)masterMI.getPrototype().getPrimaryId();
    }

    /* PM interface */
    public PmMultiInstanceTask getMaster() {
        return m_masterMI;
    }

    public PmWuId getMasterId() {
        return m_masterMI.getId();
    }

    /**
     * The context is not used; both overloads return the same master.
     */
    public PmMultiInstanceTask getMaster(PmContext context) {
        return m_masterMI;
    }

    public PmWuId getMasterId(PmContext context) {
        return m_masterMI.getId();
    }

    /**
     * Instance creation and counting belong to the master, so a slave only forwards these
     * requests.
     */
    public void createInstances(PmContext context, int numInstances) {
        m_masterMI.createInstances(context, numInstances);
    }

    public int getNumInstancesCreated(PmContext context) {
        return m_masterMI.getNumInstancesCreated(context);
    }

    /**
     * not to be delegated to the master as opposed to the public method
     */
    int getInstanceId() {
        return m_propInstanceId;
    }

    /**
     * Unlike getInstance, this answers from the slave's own field rather than asking the master.
     */
    public int getInstanceNum(PmContext context) {
        return m_propInstanceId;
    }


    public PmMultiInstanceTask getInstance(PmContext context, int instanceNum) {
        return m_masterMI.getInstance(context, instanceNum);
    }

    public void setInstanceState(PmContext context, short state) {
        // Any state of 5000 or above also sets the instance status to DONE; for example, state
        // 5000 leads to setInstanceStatus(DONE), which in turn hands this slave to
        // m_masterMI.recycleSlave.
        m_propState = state;

        // back the slave to the free list
        if (state >= 5000)
            setInstanceStatus(context, PmControl.Status.DONE);
    }

    public short getInstanceState(PmContext context) {
        return m_propState;
    }

    public void setInstanceStatus(PmContext context, PmControl.Status status) {
        // Only DONE triggers recycling; other statuses just record the value on this slave.
        m_propStatus = status;

        if (status == PmControl.Status.DONE)
            m_masterMI.recycleSlave(this);
    }

    public PmControl.Status getInstanceStatus(PmContext context) {
        return m_propStatus;
    }

    /**
     * not supported
     */
    public void resetInstance(PmContext context) {
    }

    /* IM interface */

    /**
     * @see PmControl#setStatus(com.tibco.pvm.api.session.PmContext, com.tibco.pvm.api.PmControl.Status)
     */
    @Override
    public void setStatus(PmContext context, PmControl.Status status) {
        // Status set here is the master's shared status, while setInstanceStatus changes only this
        // slave's own status.
        m_masterMI.setStatus(context, status);
    }

    /**
     * @see PmControl#getStatus()
     */
    @Override
    public PmControl.Status getStatus() {
        return m_masterMI.getStatus();
    }

    /**
     * @see ImTask#getAllInstanceStates(com.tibco.pvm.api.session.PmContext)
     */
    public short[] getAllInstanceStates (PmContext context) {
        return m_masterMI.getAllInstanceStates(context);
    }

    /**
     * specifically get the child tasks in ther same instance as the slave
     *
     * @see ImTask#getChildTasks(com.tibco.pvm.api.session.PmContext, Short)
     */
    public List<PmTask> getInstanceChildTasks (PmContext context, Short tag) {
        // Calls the inherited lookup on this slave's own children, whereas getChildTasks below is
        // answered by the master.
        return super.getChildTasks(context, tag);
    }

    /**
     * specifically get the child links in ther same instance as the slave
     *
     * @see ImTask#getChildLinks(com.tibco.pvm.api.session.PmContext, Short)
     */
    public List<PmLink> getInstanceChildLinks (PmContext context, Short tag) {
        return super.getChildLinks(context, tag);
    }

    /**
     * specifically get the boundary child tasks in the same instance as the slave
     *
     * @see ImTask#getBoundaryChildTasks(com.tibco.pvm.api.session.PmContext, PmTask.BoundaryType, Short)
     */
    public List<PmTask> getInstanceBoundaryChildTasks (PmContext context, PmTask.BoundaryType boundaryType, Short tag) {
        return super.getBoundaryChildTasks(context, boundaryType, tag);
    }

    @Override
    public List<PmAttribute> getAttributes(PmContext context, PmAttrFilter filter) {
        // Attribute reads and writes all go to the master, so every instance of the task sees one
        // shared set of attributes.
        return m_masterMI.getAttributes(context, filter);
    }

    /**
     * @see com.tibco.pvm.api.PmWorkUnit#delete(com.tibco.pvm.api.session.PmContext)
     */
    @Override
    public void delete (PmContext context) {
        // Deleting through a slave deletes the master rather than just this instance.
        m_masterMI.delete(context);
    }

    @Override
    public void defineAttribute(PmContext context, PmAttribute attrDef) {
        m_masterMI.defineAttribute(context, attrDef);
    }

    @Override
    public void defineAttribute(PmContext context, String name, DataType type, Object defaultValue, Short details) {
        m_masterMI.defineAttribute(context, name, type, defaultValue, details);
    }

    @Override
    public void removeAttribute(PmContext context, String attrName) {
        m_masterMI.removeAttribute(context, attrName);
    }

    @Override
    public void setAttributeTraits(PmContext context, String attrName, Short traits) throws PmAttributeNotFoundException {
        m_masterMI.setAttributeTraits(context, attrName, traits);
    }

    @Override
    public void setAttributeValue(PmContext context, String attrName, Object value) throws PmModelException {
        m_masterMI.setAttributeValue(context, attrName, value);
    }

    @Override
    public PmAttribute updateAttributeValue(PmContext context, String attrName, Object value) throws PmModelException {
        return m_masterMI.updateAttributeValue(context, attrName, value);
    }

    @Override
    public void setAttributeValues(PmContext context, Map<String, Object> attrValues) throws PmModelException {
        m_masterMI.setAttributeValues(context, attrValues);
    }

    @Override
    public void setAttributeValues(PmContext context, Map<String, Object> attrValues, PmAttributed.SettingStrategy strategy) throws PmBulkSetException {
        m_masterMI.setAttributeValues(context,attrValues, strategy);
    }

    @Override
    public PmTask getDirectSuccessor(PmContext context) {
        return m_masterMI.getDirectSuccessor(context);
    }

    @Override
    public PmTask getDirectPredecessor(PmContext context) {
        return m_masterMI.getDirectPredecessor(context);
    }

    @Override
    public List<PmLink> getSuccessorLinks(PmContext context) {
        return m_masterMI.getSuccessorLinks(context);
    }

    @Override
    public List<PmLink> getPredecessorLinks(PmContext context) {
        return m_masterMI.getPredecessorLinks(context);
    }

    @Override
    public<T extends PmControl> List<T> getSuccessors(PmContext context, Class<T> theClass) {
        return m_masterMI.getSuccessors(context, theClass);
    }

    @Override
    public<T extends PmControl> List<T> getPredecessors(PmContext context, Class<T> theClass) {
        return m_masterMI.getPredecessors(context, theClass);
    }

    @Override
    public List<PmTask> getChildTasks (PmContext context, Short tag) {
        // Overridden to return the master's children; use getInstanceChildTasks for the children
        // of this instance.
        return m_masterMI.getChildTasks(context, tag);
    }

    @Override
    public List<PmLink> getChildLinks (PmContext context, Short tag) {
        return m_masterMI.getChildLinks(context, tag);
    }

    @Override
    public void setTraits(PmContext context, Integer traits) {
        m_masterMI.setTraits(context, traits);
    }

    @Override
    public Integer getTraits(PmContext context) {
        return m_masterMI.getTraits(context);
    }

    /**
     * ImWorkUnit interface
     */

    @Override
    public boolean isAttributeDefined(PmContext context, String name) {
        return m_masterMI.isAttributeDefined(context, name);
    }

    @Override
    public PmAttribute getAttribute(PmContext context, String name) {
        return m_masterMI.getAttribute(context, name);
    }

    @Override
    public Object getAttributeValue(PmContext context, String name) throws PmModelException {
        return m_masterMI.getAttributeValue(context, name);
    }

    @Override
    public Object getAttributeRawValue(PmContext context, String name) throws PmModelException {
        // No separate raw path exists here: the value comes through getAttributeValue and so from
        // the master.
        return getAttributeValue(context, name);
    }

    @Override
    public PmTask getParent(PmContext context) {
        return m_masterMI.getParent(context);
    }

    @Override
    public int getCounter(PmContext context) {
        return m_masterMI.getCounter(context);
    }

    @Override
    public void setCounter(PmContext context, int counter) {
        m_masterMI.setCounter(context, counter);
    }

    @Override
    public void scheduleEventForParent(PmContext context, int eventCode, Object data) {
        m_masterMI.scheduleEventForParent(context, eventCode, data);
    }

    @Override
    public void setState(PmContext context, short state) {
        m_masterMI.setState(context, state);
    }

    @Override
    public short getState(PmContext context) {
        return m_masterMI.getState(context);
    }

    @Override
    public boolean isFinished(PmContext context) {
        return m_masterMI.isFinished(context);
    }

    @Override
    public boolean isBehaviorInstanceof(PmContext context, Class clazz) {
        return m_masterMI.isBehaviorInstanceof(context, clazz);
    }

    /**
     * simple time keeping stuff
     */

    @Override
    public Date getStartDate(PmContext context) {
        return m_masterMI.getStartDate(context);
    }

    @Override
    public void stampStartDate(PmContext context) {
        m_masterMI.stampStartDate(context);
    }

    @Override
    public Date getCompletionDate(PmContext context) {
        return m_masterMI.getCompletionDate(context);
    }

    @Override
    public void stampCompletionDate(PmContext context) {
        m_masterMI.stampCompletionDate(context);
    }

    /**
     * PM interface
     */

    @Override
    public void scheduleModelEvent(PmContext context, PmModelEvent event) {
        // Forwards to the three-argument overload with normal priority.
        scheduleModelEvent(context, event, PmPriority.NORMAL);
    }

    @Override
    public void delegateUnhandledException(PmContext context, PmWorkUnit eventTarget, PmEvent event, Exception unhandledException) {
        m_masterMI.delegateUnhandledException(context, eventTarget, event, unhandledException);
    }

    /* internal methods */

    /**
     * an internal interface
     */
    @Override
    public ImxInstTask getTask(int defId) {
        // Resolution order is this slave, then this instance's task table, then the parent task's
        // mapper; for example, a defId equal to m_defId returns this without touching any map.
        if (defId == m_defId)
            return this;
        else {
            // A defId with no entry here walks up through m_parentTask's mapper, so tasks defined
            // outside the instance still resolve.
            if (m_defToTaskMap.containsKey(defId))
                return m_defToTaskMap.get(defId);
            else
                return (m_parentTask.m_ctrlMapper.getTask(defId));
        }
    }

    /**
     * an internal interface
     */
    @Override
    public ImxInstLink getLink(int defId) {
        // As in getTask, links not made in this instance resolve through the parent's mapper.
        if (m_defToLinkMap.containsKey(defId))
            return m_defToLinkMap.get(defId);
        else
            return (m_parentTask.m_ctrlMapper.getLink(defId));
    }

    /**
     * for internal use only
     *
     * @param defId
     * @param task
     */
    @Override
    public void putTask(int defId, ImxInstTask task) {
        // An entry added here shadows any mapping for the same defId further up the parent chain.
        m_defToTaskMap.put(defId, task);
    }

    /**
     * for internal use only
     *
     * @param defId
     * @param link
     */
    @Override
    public void putLink(int defId, ImxInstLink link) {
        m_defToLinkMap.put(defId, link);
    }

    /**
     *
     * @see ImxInstTask#isMI() 
     */
    @Override
    public boolean isMI() {
        return true;
    }

    void reuseInstance (int id) {
        // Resets every task and recycles every link made in this instance before resetting the
        // slave itself; the tables are not cleared, so the same objects serve the reused instance.
        Collection tasks = m_defToTaskMap.values();
        for (Object task1 : tasks) {
            ImxInstTask task = (ImxInstTask) task1;
            task.reuseTask();
        }

        Collection links = m_defToLinkMap.values();
        for (Object link1 : links) {
            ImxInstLink link = (ImxInstLink) link1;
            link.recycle();
        }
        // Resets this slave's own inherited task state after its children have been reset.
        super.reuseTask();
        // The new id is set last, so the resets above run while the slave still carries its
        // previous instance id.
        m_propInstanceId = id;
    }

    /*
    *  serialization methods
    */
    private void writeObject (ObjectOutputStream out) throws IOException, ClassNotFoundException {
        // The write order here (version, super state, instance id, master id, task table, link
        // table) must match the read order in readObject exactly.
        out.writeShort(1); // internal version number

        // write the super class
        super.writeObject(PmSerializationUtil.getOOS(out));

        // write own members
        out.writeInt(m_propInstanceId);

        // this is task so write the background master MI reference 
        out.writeInt((int)m_masterMI.getPrimaryId());

        // write the task def-instance table
        int size = m_defToTaskMap.size();
        out.writeInt(size); // size is important so we can be in sync with reader when we create the map
        for (IntHashMap.Entry entry:m_defToTaskMap.entrySet()) {
            out.writeInt(entry.getKey()); // def id
            // Only the primary ids of mapped objects are written, narrowed to int, so the objects
            // can be looked up again after reading.
            out.writeInt((int)((ImxInstTask) entry.getValue()).getPrimaryId()); // instance id
        }

        // write the link def-instance table
        size = m_defToLinkMap.size();
        out.writeInt(size);
        for (IntHashMap.Entry entry:m_defToLinkMap.entrySet()) {
            out.writeInt(entry.getKey());
            out.writeInt((int)((ImxInstLink) entry.getValue()).getPrimaryId());
        }
    }

    private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
        // cast it to PmObject in stream and we pass around
        PmObjectInputStream ois = PmSerializationUtil.getOIS(in);
        // The version is read to keep the stream aligned but its value is not checked.
        in.readShort(); // read version

        // read the super class members
        super.readObject(ois);

        // read the de-serialized context from stream
        ImxProcessDsCtx dsCtx = (ImxProcessDsCtx)ois.getDeserializationCtx();

        // read back the process instance id
        m_propInstanceId = in.readInt();

        // reference to master work is needed when doing requests to this slave
        // but we can't resolve it at this time so stuff the id into deserialization ctx
        ImxTaskRefData refData = dsCtx.getTaskRefData((int)m_id.getPrimaryId());
        // Reuses any reference data already stored for this task's id so entries added by the
        // super class read are kept.
        if (refData == null) refData = new ImxTaskRefData();
        // The master cannot be looked up while the process is still being read, so its id waits
        // here for resolveTaskRefs.
        refData.masterId = in.readInt();

        // read back task def-instance id table, to be resolved later in resolveTaskRefs
        int size = in.readInt();
        // A size of zero leaves the table field unset in refData; resolveTaskRefs then builds an
        // empty map.
        if (size > 0) {
            Map defToTaskIdMap = new HashMap(size);
            for (int i=0; i<size; i++) {
                int key = in.readInt();  // def id
                int value = in.readInt();// instance id
                defToTaskIdMap.put(key, value);
            }
            refData.defToTaskIdMap = defToTaskIdMap;
        }

        // read back link def-instance id table, to be resolved later in resolveTaskRefs
        size = in.readInt();
        if (size > 0) {
            Map defToLinkIdMap = new HashMap(size);
            for (int i=0; i<size; i++) {
                int key = in.readInt();
                int value = in.readInt();
                defToLinkIdMap.put(key, value);
            }
            refData.defToLinkIdMap = defToLinkIdMap;
        }

        // Stored under this task's primary id, the same key resolveTaskRefs uses to fetch it.
        dsCtx.setTaskRefData((int)m_id.getPrimaryId(), refData);
    }

    @Override
    void resolveTaskRefs(ImxProcessDsCtx dsCtx) {
        // The super class resolves its own references first, then the master and both tables are
        // rebuilt from the stored ids.
        super.resolveTaskRefs(dsCtx);
        ImxTaskRefData taskRefData = dsCtx.getTaskRefData((int)m_id.getPrimaryId());

        // resolve master task reference
        if (taskRefData.masterId != -1) {
            // A masterId of -1 skips this lookup and leaves m_masterMI as it was.
            m_masterMI = (ImxMiTaskMaster)m_process.getTask(taskRefData.masterId);
        }

        // resolve task def-instance id table
        m_defToTaskMap = new IntHashMap<ImxInstTask>();
        // Each stored instance id is replaced by the task the process returns for it, giving back
        // the def-to-task table written in writeObject.
        if (taskRefData.defToTaskIdMap != null) {
            for (Object o : taskRefData.defToTaskIdMap.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                m_defToTaskMap.put((Integer) entry.getKey(), m_process.getTask((Integer) entry.getValue()));
            }
        }

        // resolve Link def-instance id table
        m_defToLinkMap = new IntHashMap<ImxInstLink>();
        if (taskRefData.defToLinkIdMap != null) {
            for (Object o : taskRefData.defToLinkIdMap.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                m_defToLinkMap.put((Integer) entry.getKey(), m_process.getLink((Integer) entry.getValue()));
            }
        }
    }
}
