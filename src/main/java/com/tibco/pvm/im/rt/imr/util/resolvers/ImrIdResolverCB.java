package com.tibco.pvm.im.rt.imr.util.resolvers;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.im.shared.util.ImProcessRegistry;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.util.IpmIdResolverCallback;

import java.util.List;

/**
 * Helps the ID resolver turn Task virtual Ids into real Ids.
 */
public class ImrIdResolverCB implements IpmIdResolverCallback
{
    private ImProcessRegistry<ImrInstProcess> processRegistry;
    
    /**
     * @param ownerId the owning process primary id
     * @param realParentId the real parent instance primary id
     * @param virtualChildId the virtual child task obj def id
     * @return the primary id of the zeroth child task, or -1 if there is none
     */
    public long lookupZerothTaskPrimaryId(PmContext context, long ownerId,
                                             long realParentId, long virtualChildId)
    {
        // find the process
        ImrInstProcess process = processRegistry.getProcess(ownerId);
        
        // find the parent
        ImrInstTask parent = process.getTask((int)realParentId);
        
        // find the first child that is the obj def id child, with a null token
        long id = -1L;
        // Takes the first child with the requested object def id and a null token. That child is
        // the zeroth instance of that definition under this parent. If no child qualifies, the
        // method returns -1.
        List children = parent.getChildTasks();
        for (ImrInstTask c: (List<ImrInstTask>) children)
        {
            if (((IpmCtrlId)c.getId()).getDefInfo().getObjectDefId() == virtualChildId &&
                c.getToken(context) == null)
            {
                // found one
                id = c.getId().getPrimaryId();
                break;
            }
        }
        return id;
    }
    
    /**
     * @param ownerId the owning process primary id
     * @param instanceId the instance primary id of the task instance
     * @return the object def id of the task instance
     */
    public long lookupTaskInstancesCachedId(long ownerId, long instanceId)
    {
        // get the process
        ImrInstProcess process = processRegistry.getProcess(ownerId);

        // get the task
        ImrInstTask task = process.getTask((int)instanceId);
        
        return ((IpmCtrlId)task.getId()).getDefInfo().getObjectDefId();
    }

    /**
     * @param ownerId the owning process primary id
     * @param realChildId the instance primary id of the task instance
     * @return the parent id of the task instance
     */
    public long lookupTaskInstancesParentId(long ownerId, long realChildId)
    {
        // get the process
        ImrInstProcess process = processRegistry.getProcess(ownerId);

        // get the task
        ImrInstTask task = process.getTask((int)realChildId);
        
        return task.getParentId();
    }
    
	/**
	 * Delegates to the shared helper, which handles both task and link ids and the root case where
	 * the parent is -1.
	 */
	public long lookupZerothPrimaryId(PmContext pmContext, IpmCtrlId virtualId, long realParentId) {
		ImrInstProcess process = processRegistry.getProcess(virtualId.getOwnerId());
		return ImrIdResolverHelper.lookupZerothPrimaryId(pmContext, process, virtualId, realParentId);
	}
	
	public long lookupRootInstancesPrimaryId(long ownerId) {
		ImrInstProcess process = processRegistry.getProcess(ownerId);
		
		// Task 0 is taken to be the root task of the process.
		return process.getTask(0).getId().getPrimaryId();
	}
	
	public void setProcessRegistry(ImProcessRegistry<ImrInstProcess> pr)
	{
	    processRegistry = pr;
	}
}
