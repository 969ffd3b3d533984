/*
 * Acts as the master of a multi-instance task, keeping an ordered list of slave tasks in which a
 * slave's index equals the instance id it was created with. initialize creates slave 0 if the list
 * is empty, and createInstances appends more. Each slave is registered with the process, and its
 * id is built from the master's parent and compiled task. Per-instance queries, instance state and
 * event scheduling go to slave 0, while getChildTasks, getChildLinks and getAllInstanceStates
 * collect over every slave. Those slave-0 methods throw IndexOutOfBoundsException until a slave
 * exists. Serialization stores each slave's primary id, and finalizeDeserialization looks the
 * slaves up in the process again.
 */
package com.tibco.pvm.im.rt.imr.impl.taskcls;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmMultiInstanceTask;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.im.rt.imr.ImrInstMITask;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.im.rt.imr.impl.ImrInstTaskImpl;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImrInstMiTaskMasterImpl extends ImrInstTaskImpl implements ImrInstMITask
{
    private static final long serialVersionUID = 1L;

    /**
     * The index in this list is the instance id given at creation, and getInstance relies on that.
     */
    private List<ImrInstMITask> m_miSlaveTasks = new ArrayList<ImrInstMITask>();
    
    // ids of slave tasks read during deserialization
    private transient int[] slaveTaskIds;

    /**
     * Constructor
     * 
     * @param process process
     * @param parent parent task
     * @param defTask corresponding compiled task
     * @param primaryId primary id of this instance
     */
    public ImrInstMiTaskMasterImpl(ImrInstProcess process, ImrInstTask parent, IpmCompiledTask defTask, long primaryId)
    {
        super(process, parent, defTask, primaryId);
    }
    
    private ImrInstMiTaskSlaveImpl createSlaveTask(PmContext context, int instanceId)
    {
        // The slave must be added to the process before its id is set, because addTask supplies
        // the primary id the id is built from.
        final ImrInstMiTaskSlaveImpl task = new ImrInstMiTaskSlaveImpl(context, this, instanceId);
        final long primaryId = m_process.addTask(task);
        // Uses the master's parent and compiled task, so slaves share the master's definition and
        // differ only by primary id.
        final IpmInstCtrlId id = generateId(m_process, m_parent, m_compiledObject, primaryId);
        task.setId(id);
        m_miSlaveTasks.add(task);
        return task;
    }
    
    
    
    /*
     * Implementation of PmMultiInstanceTask 
     */

    public void initialize(PmContext context)
    {
        // A second call, or a call after createInstances, creates nothing.
        if (this.m_miSlaveTasks.isEmpty())
            createSlaveTask(context, 0);
    }
    
    @Override
    public List<PmTask> getInstanceChildTasks(PmContext context, Short state)
    {
        // get(0) throws IndexOutOfBoundsException when no slave has been created.
        return this.m_miSlaveTasks.get(0).getInstanceChildTasks(context, state);
    }

    @Override
    public List<PmLink> getInstanceChildLinks(PmContext context, Short state)
    {
        return this.m_miSlaveTasks.get(0).getInstanceChildLinks(context, state);
    }

    @Override
    public List<PmTask> getInstanceBoundaryChildTasks(PmContext context, PmTask.BoundaryType type, Short state)
    {
        // Calls getBoundaryChildTasks, not an instance variant, on slave 0.
        return this.m_miSlaveTasks.get(0).getBoundaryChildTasks(context, type, state);
    }

    @Override
    public int getInstanceNum(PmContext context)
    {
        // The master always reports instance number 0.
        return 0;
    }

    @Override
    public PmMultiInstanceTask getMaster()
    {
        return this;
    }

    @Override
    public PmWuId getMasterId()
    {
        return (PmWuId)m_id;
    }

    @Override
    public PmMultiInstanceTask getMaster(PmContext context)
    {
        return this;
    }

    @Override
    public PmWuId getMasterId(PmContext context)
    {
        return (PmWuId)m_id;
    }

    @Override
    public void createInstances(PmContext context, int numInstances)
    {
        // Each new slave takes the current list size as its instance id. For example, with one
        // slave, createInstances(2) creates instances 1 and 2, for three in total; zero or a
        // negative count creates none.
        for (int iii=0; iii < numInstances ; iii ++)
            createSlaveTask(context, this.m_miSlaveTasks.size());
    }

    @Override
    public int getNumInstancesCreated(PmContext context)
    {
        // Includes slave 0 created by initialize.
        return this.m_miSlaveTasks.size();
    }

    @Override
    public PmMultiInstanceTask getInstance(PmContext context, int instanceId)
    {
        // An instanceId outside 0 to size-1 throws IndexOutOfBoundsException.
        return this.m_miSlaveTasks.get(instanceId);
    }

    @Override
    public void setInstanceState(PmContext context, short state)
    {
        this.m_miSlaveTasks.get(0).setInstanceState(context, state);
    }

    @Override
    public short getInstanceState(PmContext context)
    {
        return this.m_miSlaveTasks.get(0).getInstanceState(context);
    }

    /**
     * Status is neither stored nor forwarded: the setter does nothing and the getter always
     * returns NOT_STARTED.
     */
    @Override
    public void setInstanceStatus(PmContext context, PmControl.Status status)
    {
    }

    @Override
    public PmControl.Status getInstanceStatus(PmContext context)
    {
        return PmControl.Status.NOT_STARTED;
    }

    public void resetInstance(PmContext context)
    {
    }
    
    @Override
    public short[] getAllInstanceStates(PmContext context)
    {
        // states[i] holds the instance state of slave i.
        final short states[] = new short[this.m_miSlaveTasks.size()];
        for (int iii = 0; iii < states.length; iii++)
            states[iii] = this.m_miSlaveTasks.get(iii).getInstanceState(context);
        return states;
    }

    @Override
    public void scheduleModelEvent(PmContext context, PmModelEvent event, PmPriority priority)
    {
        // Events scheduled through this overload go to slave 0 instead of the master.
        final ImrInstMITask firstSlaveTask = this.m_miSlaveTasks.get(0);
        firstSlaveTask.scheduleModelEvent(context, event, priority);
    }

    @Override
    public Object invokeModelEvent(PmContext context, PmModelEvent event)
    {
        final ImrInstMITask firstSlaveTask = this.m_miSlaveTasks.get(0);
        return firstSlaveTask.invokeModelEvent(context, event);
    }

    @Override
    public List<PmTask> getChildTasks(PmContext context, Short state)
    {
        // Results are concatenated in slave index order.
        final List<PmTask> allTasks = new ArrayList<PmTask>();
        for (ImrInstMITask instanceSlaveTask : this.m_miSlaveTasks)
            allTasks.addAll(instanceSlaveTask.getInstanceChildTasks( context, state));
        return allTasks;
    }

    @Override
    public List<PmLink> getChildLinks(PmContext context, Short state)
    {
        final List<PmLink> allLinks = new ArrayList<PmLink>();
        for (ImrInstMITask instanceSlaveTask : this.m_miSlaveTasks)
            allLinks.addAll(instanceSlaveTask.getInstanceChildLinks(context, state));
        return allLinks;
    }

    @Override
    public IpmCompiledTask getDefTask()
    {
        return this.m_compiledObject;
    }

    // ====================================================================================================
    
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
    {
        // The count is written as a short, so it round-trips only up to 32767 slaves, and each
        // primary id is cast to int.
        out.writeShort(m_miSlaveTasks.size());
        for (PmTask task : m_miSlaveTasks)
            out.writeInt((int) task.getId().getPrimaryId());
    }
    
    @Override
    public void finalizeDeserialization(PmContext context, ImrInstProcess process)
    {
        // The superclass restores its own references first, and then the slave list is rebuilt
        // from the ids that readObject stored.
        super.finalizeDeserialization(context, process);
        
        int len = slaveTaskIds.length;
        m_miSlaveTasks = new ArrayList<ImrInstMITask>(len);
        for (int i=0; i<len; i++)
            m_miSlaveTasks.add((ImrInstMITask) process.getTask(slaveTaskIds[i]));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Reads back the count and ids in the order writeObject writes them.
        int len = in.readShort();
        slaveTaskIds = new int[len];
        for (int i=0; i<len; i++)
            slaveTaskIds[i] = in.readInt();
    }
}
