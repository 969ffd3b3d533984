/*
 * Represents one finished instance of a multi-instance task. Task behaviour comes from the
 * compiled task, as in the plain done-task wrapper, while master-level questions (master id,
 * number of instances created, other instances, all instance states) go to the master given at
 * construction. The instance number is fixed per wrapper. Calls that would create, reset or change
 * instances throw UnsupportedOperationException, and the instance state and status getters give
 * the same fixed finished values as the base class.
 */
package com.tibco.pvm.im.rt.xm.util.dw;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmMultiInstanceTask;
import com.tibco.pvm.im.rt.xm.ImxInstProcess;
import com.tibco.pvm.im.rt.xm.ImxMiTaskMaster;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;

import java.util.List;

public class ImxDoneMiTask extends ImxDoneTask implements PmMultiInstanceTask
{
    /**
     * Answers master id, instance count and sibling lookups. It is not checked for null, so a null
     * master fails only when one of those calls is made.
     */
    private final ImxMiTaskMaster master;
    private final int instanceNum;
    
    public ImxDoneMiTask(ImxInstProcess process, ImxMiTaskMaster masterMI, IpmCompiledTask prototype, int instanceNum)
    {
        super(process, prototype);
        master = masterMI;
        this.instanceNum = instanceNum;
    }

    //---- PmMultiInstanceTask implementation
    public PmMultiInstanceTask getMaster()
    {
        return master;
    }

    /**
     * Both getMasterId forms ignore the context and return master.getMasterId().
     */
    public PmWuId getMasterId()
    {
        return master.getMasterId();
    }

    public PmMultiInstanceTask getMaster(PmContext context)
    {
        return master;
    }

    public PmWuId getMasterId(PmContext context)
    {
        return master.getMasterId();
    }

    public void createInstances(PmContext context, int numInstances)
    {
        throw new UnsupportedOperationException();
    }

    public int getNumInstancesCreated(PmContext context)
    {
        return master.getNumInstancesCreated(context);
    }

    public int getInstanceNum(PmContext context)
    {
        return instanceNum;
    }

    /**
     * The parameter shadows the field, so this looks up whichever instance number is asked for
     * through the master and may return a different instance than this one.
     */
    public PmMultiInstanceTask getInstance(PmContext context, int instanceNum)
    {
        return master.getInstance(context, instanceNum);
    }

    public void setInstanceState(PmContext context, short state)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Fixed like getState in the base class; setInstanceState above throws rather than changing
     * it.
     */
    public short getInstanceState(PmContext context)
    {
        return 5000;
    }
    
    public void setInstanceStatus(PmContext context, PmControl.Status status)
    {
        throw new UnsupportedOperationException();
    }

    public PmControl.Status getInstanceStatus(PmContext context)
    {
        return PmControl.Status.DONE;
    }

    public void resetInstance(PmContext context)
    {
        throw new UnsupportedOperationException();
    }

    public short[] getAllInstanceStates(PmContext context)
    {
        return master.getAllInstanceStates(context);
    }

    /**
     * Instance child lookups answer from the compiled task's own child lists, the same ones
     * getChildTasks and getChildLinks return, with no per-instance data involved.
     */
    public List<PmTask> getInstanceChildTasks(PmContext context, Short tag)
    {
        return m_prototype.getChildTasks(context, tag);
    }

    public List<PmLink> getInstanceChildLinks(PmContext context, Short tag)
    {
        return m_prototype.getChildLinks(context, tag);
    }

    public List<PmTask> getInstanceBoundaryChildTasks(PmContext context, PmTask.BoundaryType boundaryType, Short tag)
    {
        return m_prototype.getBoundaryChildTasks(context, boundaryType, tag);
    }
}
