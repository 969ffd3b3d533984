/*
 * Runs a multi-instance task by keeping one ImxMiTaskSlave per instance in an int-keyed map, with
 * instance ids issued from a counter that starts at 0. The constructor and reuseTask always create
 * slave 0, and that slave answers the per-instance calls made on the master itself (state, status,
 * child lists and events), while the aggregate queries walk every slave. Slaves passed to
 * recycleSlave wait in a pool and receive a fresh id the next time obtainSlave runs. Serialization
 * stores the counter and a table mapping instance id to slave primary id; resolveTaskRefs later
 * turns that table back into slave objects.
 */
package com.tibco.pvm.im.rt.xm;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmMultiInstanceTask;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.im.rt.xm.util.ImxCtrlMapper;
import com.tibco.pvm.im.rt.xm.util.IntHashMap;
import com.tibco.pvm.im.rt.xm.util.dw.ImxDoneMiTask;
import com.tibco.pvm.im.rt.xm.util.s11n.ImxProcessDsCtx;
import com.tibco.pvm.im.rt.xm.util.s11n.ImxTaskRefData;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.util.s11n.PmObjectInputStream;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * The multi-instance task container. It creates the {@link ImxMiTaskSlave} instances and delegates
 * instance calls to them.
 */
public class ImxMiTaskMaster extends ImxInstTask implements PmMultiInstanceTask, Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Instance 0 is the slave that stands in for the master in every per-instance call.
   */
  private static final int FIRST_INSTANCE_ID = 0;
  
  interface RetentionPolicy {
    int KEEP_SLAVE_STATE = 0x1;
    int KEEP_SLAVE_REF = 0x2;
  }

  // slave tasks keyed by instance id
  private IntHashMap<ImxMiTaskSlave> m_slaveTasks = new IntHashMap<ImxMiTaskSlave>(); 

  // recycled slave tasks that can be handed out again for new instances
  private Queue<ImxMiTaskSlave> m_reusePool = new LinkedList<ImxMiTaskSlave>();
  /**
   * The next instance id to issue, which is also the number of ids issued so far; an id is never
   * issued twice, even when a slave object is reused.
   */
  private int m_instanceCount;
  
  public ImxMiTaskMaster(IpmCompiledTask prototype, ImxInstProcess process, ImxInstTask parentTask, ImxCtrlMapper ctrlMapper) {
    super(prototype, process, parentTask, ctrlMapper);
    // Creates slave 0 at once, so FIRST_INSTANCE_ID lookups work right after construction.
    obtainSlave();
  }

  private ImxMiTaskSlave obtainSlave() {
    ImxMiTaskSlave slave = m_reusePool.poll();
    // The id comes from the counter whether the slave is new or pooled. Example: with ids 0 to 2
    // issued and slave 2 recycled, the next call takes slave 2, removes key 2, renames the slave
    // to 3 and stores it under 3, and the counter becomes 4.
    int id = m_instanceCount++;
    if (slave == null) {
      slave = new ImxMiTaskSlave(this, id);
      m_slaveTasks.put(id, slave);
    } else {
      // The old key is removed before re-keying, so the slave is not left reachable under two ids.
      m_slaveTasks.remove(slave.getInstanceId());
      slave.reuseInstance(id);
      m_slaveTasks.put(id, slave);
    }
    return slave;
  }

  @Override
  void reuseTask() {
    // Every current slave, slave 0 included, is moved into the pool before the map is cleared and
    // the counter reset. The obtainSlave call at the end then takes a pooled slave and makes it
    // the new instance 0.
    m_reusePool.clear();
    for (ImxMiTaskSlave slave : m_slaveTasks.values()) {
      m_reusePool.offer(slave);
    }
    m_slaveTasks.clear();
    m_instanceCount = 0;
    super.reuseTask();
    obtainSlave();
  }
  
  @Override
  public void setStatus(PmContext context, PmControl.Status status) {
    super.setStatus(context, status);
  }

  public List<PmTask> getInstanceBoundaryChildTasks(PmContext context, PmTask.BoundaryType boundaryType, Short tag) {
    // This method and the other master-level instance calls below read slave 0 only, not all
    // instances.
    return m_slaveTasks.get(FIRST_INSTANCE_ID).getBoundaryChildTasks(context, boundaryType, tag);
  }

  public List<PmTask> getInstanceChildTasks(PmContext context, Short tag) {
    return m_slaveTasks.get(FIRST_INSTANCE_ID).getInstanceChildTasks(context, tag);
  }

  public List<PmLink> getInstanceChildLinks(PmContext context, Short tag) {
    return m_slaveTasks.get(FIRST_INSTANCE_ID).getInstanceChildLinks(context, tag);
  }

  public int getInstanceNum(PmContext pmContext) {
    return FIRST_INSTANCE_ID;
  }
  
  public PmMultiInstanceTask getMaster() {
    return this;
  }

  public PmWuId getMasterId() {
    return m_id;
  }

  public PmMultiInstanceTask getMaster(PmContext pmContext) {
    return this;
  }

  public PmWuId getMasterId(PmContext pmContext) {
    return m_id;
  }

  /**
   * Each call issues new ids on top of any existing ones; a zero or negative count creates
   * nothing.
   */
  public void createInstances(PmContext pmContext, int numInstances) {
    for (int i=0; i<numInstances; ++i) {
      obtainSlave();
    }
  }
  
  public int getNumInstancesCreated(PmContext pmContext) {
    return m_instanceCount;
  }
  
  public PmMultiInstanceTask getInstance(PmContext pmContext, int instanceId) {
    // An id below the counter whose slave has since been re-keyed has no map entry, so it gets an
    // ImxDoneMiTask placeholder instead.
    if (instanceId >= m_instanceCount) {
      throw new IllegalArgumentException(String.format("Parameter 'instanceId' [%s] exceeds max instance id of %s", instanceId, m_instanceCount-1)); 
    }
    PmMultiInstanceTask instance = m_slaveTasks.get(instanceId);
    return instance != null ? instance : new ImxDoneMiTask(m_process, this, m_prototype, instanceId);
  }
  
  public void setInstanceState(PmContext pmContext, short state) {
    m_slaveTasks.get(FIRST_INSTANCE_ID).setInstanceState(pmContext, state);
  }
  
  public short getInstanceState(PmContext pmContext) {
    return m_slaveTasks.get(FIRST_INSTANCE_ID).getInstanceState(pmContext);
  }
  
  public void setInstanceStatus(PmContext pmContext, PmControl.Status status) {
    m_slaveTasks.get(FIRST_INSTANCE_ID).setInstanceStatus(pmContext, status);
  }

  public PmControl.Status getInstanceStatus(PmContext pmContext) {
    return m_slaveTasks.get(FIRST_INSTANCE_ID).getInstanceStatus(pmContext);
  }
  
  public void resetInstance(PmContext pmContext) {
  }
  
  public short[] getAllInstanceStates(PmContext pmContext) {
    // The array is sized by the live map, not by m_instanceCount, and its order follows the map's
    // iteration order.
    short[] states = new short[m_slaveTasks.size()];
    int i = 0;
    for (ImxMiTaskSlave slave : m_slaveTasks.values()) {
      states[i++] = slave.getInstanceState(pmContext);
    }
    return states;
  }

  @Override
  public void scheduleModelEvent(PmContext context, PmModelEvent event, PmPriority priority) {
    ImxMiTaskSlave firstSlaveTask = m_slaveTasks.get(FIRST_INSTANCE_ID);
    firstSlaveTask.scheduleModelEvent(context, event, priority);
  }

  @Override
  public PmModule getOwnerModule(PmContext pmContext) {
    return m_process.getOwnerModule(pmContext);
  }

  @Override
  public Object invokeModelEvent(PmContext pmContext, PmModelEvent modelEvent) {
    ImxMiTaskSlave firstSlaveTask = m_slaveTasks.get(FIRST_INSTANCE_ID);
    return firstSlaveTask.invokeModelEvent(pmContext, modelEvent);
  }

  @Override
  public List<PmTask> getChildTasks(PmContext pmContext, Short tag) {
    // Unlike getInstanceChildTasks, this joins the children of every slave.
    List<PmTask> allTasks = new ArrayList<PmTask>();
    for (ImxMiTaskSlave slave : m_slaveTasks.values()) {
      allTasks.addAll(slave.getInstanceChildTasks(pmContext, tag));
    }
    return allTasks;
  }

  @Override
  public List<PmLink> getChildLinks(PmContext pmContext, Short tag) {
    List<PmLink> allLinks = new ArrayList<PmLink>();
    for (ImxMiTaskSlave slave : m_slaveTasks.values()) {
      allLinks.addAll(slave.getInstanceChildLinks(pmContext, tag));
    }
    return allLinks;
  }
  
  void recycleSlave(ImxMiTaskSlave slave) {
    // the first slave is never put into the reuse pool
    if (slave.getInstanceId() != FIRST_INSTANCE_ID) {
      m_reusePool.offer(slave);
    }
  }
  
  @Override
  void releaseAttrHolder() {
    // After this call m_slaveTasks is null, so the master has no slaves to delegate to.
    super.releaseAttrHolder();
    for (ImxMiTaskSlave slave : m_slaveTasks.values()) {
      slave.releaseAttrHolder();
    }
    m_slaveTasks.clear();
    m_slaveTasks = null;
    m_reusePool.clear();
  }

//-----------------------------------------------------------------------------------------
//  Serialization section
//-----------------------------------------------------------------------------------------

  private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
    // A leading short that readObject reads and discards; the superclass state and the fields
    // below must be read in the same order they are written here.
    out.writeShort(1);
    super.writeObject(PmSerializationUtil.getOOS(out));
    out.writeInt(m_instanceCount);
    int size = m_slaveTasks.size();
    out.writeInt(size);
    for (IntHashMap.Entry entry : m_slaveTasks.entrySet()) {
      out.writeInt((Integer)entry.getKey());
      // Slaves are stored by primary id narrowed to int, not as objects; resolveTaskRefs uses that
      // id to find them again.
      out.writeInt((int)((ImxMiTaskSlave)entry.getValue()).getPrimaryId());
    }
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    PmObjectInputStream ois = PmSerializationUtil.getOIS(in);
    in.readShort(); // leading short written by writeObject, not needed here
    super.readObject(ois);
    ImxProcessDsCtx dsCtx = (ImxProcessDsCtx) ois.getDeserializationCtx();
    m_instanceCount = in.readInt();
    // An entry for this task may already exist on the context; otherwise a new one is created.
    ImxTaskRefData refData = dsCtx.getTaskRefData((int)m_id.getPrimaryId());
    if (refData == null) {
      refData = new ImxTaskRefData();
    }
    int size = in.readInt();
    // When the size is 0, slaveTaskIdMap is left untouched, and resolveTaskRefs then builds an
    // empty slave map if that field is null.
    if (size > 0) {
      Map<Integer, Integer> slaveTaskIdMap = new HashMap<Integer, Integer>(size);
      for (int i=0; i<size; ++i) {
        int key = in.readInt();
        int value = in.readInt();
        slaveTaskIdMap.put(key, value);
      }
      refData.slaveTaskIdMap = slaveTaskIdMap;
    }
    // put the ref data on the ds ctx, which will be used to resolve the references
    dsCtx.setTaskRefData((int)m_id.getPrimaryId(), refData);
  }
  
  @Override
  void resolveTaskRefs(ImxProcessDsCtx dsCtx) {
    super.resolveTaskRefs(dsCtx);
    // Relies on readObject having stored an entry under this primary id, and on m_process being
    // able to return each slave task by its id.
    ImxTaskRefData taskRefData = dsCtx.getTaskRefData((int)m_id.getPrimaryId());
    m_slaveTasks = new IntHashMap<ImxMiTaskSlave>();
    if (taskRefData.slaveTaskIdMap != null) {
      for (Map.Entry entry : taskRefData.slaveTaskIdMap.entrySet()) {
        m_slaveTasks.put((Integer)entry.getKey(), (ImxMiTaskSlave)m_process.getTask(((Integer)entry.getValue()).intValue()));
      }
    }
    // The pool is not serialized, so it starts empty after deserialization.
    m_reusePool = new LinkedList<ImxMiTaskSlave>();
  }
}
