/*
 * Resolves task ids for in-memory processes, in the same way the link callback does for links. The
 * owning ImrInstProcess arrives as an untyped pass-through object and is cast back in each method.
 * Real ids map to the process's task at that primary id, and virtual ids map to the compiled task
 * in the cache. Both zeroth methods scan a parent's child tasks for the first one with a matching
 * definition object id and no token. If none matches, they copy one from the compiled definition.
 * findOrCreateZeroth also writes the result's primary id into the id being resolved.
 */
package com.tibco.pvm.im.rt.imr.util.resolvers;

import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.support.cache.IpmDefCache;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.infra.util.IpmIdObjectResolverCallback;

import java.util.List;

/**
 * Resolves Task-instance ids.
 * This is the Id Resolver Callback for instance task objects.
 */
public class ImrTaskResolverCB implements IpmIdObjectResolverCallback<PmTask,ImrInstTask>
{
    /**
     * The only state kept; each call brings its own process.
     */
    final private IpmDefCache defCache;
    
    public ImrTaskResolverCB(IpmDefCache cache)
    {
        defCache = cache;
    }
    
    /** {@inheritDoc} */
    public ImrInstTask lookupReal(IpmInstCtrlId task, Object passThruObject)
    {
    	// The pass-through object has to be the owning process, or the cast fails.
    	ImrInstProcess process = (ImrInstProcess)passThruObject;
        return process.getTask((int)task.getPrimaryId());
    }
    
    /** {@inheritDoc} */
    public PmTask lookupVirtual(IpmInstCtrlId task)
    {
        // Answers a virtual id with the compiled task, shared by all instances of that definition.
        return defCache.getTask(task.getDefInfo());
    }
    
    /** {@inheritDoc} */
    public ImrInstTask findOrCreateZeroth(PmContext context, long afterTaskRealId, IpmInstCtrlId resolvable, Object passThruObject)
    {
        ImrInstProcess process = (ImrInstProcess)passThruObject;
        // Child tasks of the real parent task are the candidates for reuse.
        ImrInstTask parent = process.getTask((int)afterTaskRealId);
        List children = parent.getChildTasks();
        
        long objDef = resolvable.getDefInfo().getObjectDefId();
        ImrInstTask found = null;
        for (ImrInstTask c: (List<ImrInstTask>) children)
        {
            // A child is reused only when it comes from the same definition object and holds no
            // token in this context. The first such child in list order is taken, so among two
            // matching idle children the earlier one wins.
            if (((IpmCtrlId)c.getId()).getDefInfo().getObjectDefId() == objDef &&
                c.getToken(context) == null)
            {
                found = c;
                break;
            }
        }
        
        // Copy the zeroth task, if it was not found
        if (found == null)
        {
            // With no idle match, a new child task is copied from the compiled definition, found
            // through the id's definition info.
            IpmCompiledTask cachedTask = defCache.getTask(resolvable.getDefInfo());
            found =  (ImrInstTask)process.copyTask(context, parent, cachedTask);
        }
        
        // set this instance as the one
        resolvable.setPrimaryId(found.getId().getPrimaryId());
        
        // The resolvable id now carries the found or copied task's primary id, changed in place.
        return found;
    }

	/**
	 * Same find-or-copy rule, but the definition object id is passed in and only the primary id is
	 * returned. ownerId is not read, and processDefId matters only when a copy is needed.
	 */
	public long findOrCreateZerothTask(PmContext context, long ownerId,
			long afterTaskRealId, long zerothObjDefId, long processDefId,
			Object passThruObject) {
        // find the process
        ImrInstProcess process = (ImrInstProcess)passThruObject;
        
        // find the parent
        ImrInstTask parent = process.getTask((int)afterTaskRealId);
        
        // find the first child that is the obj def id child, with a null token
        List children = parent.getChildTasks();
        ImrInstTask found = null;
        for (ImrInstTask c: (List<ImrInstTask>) children)
        {
            if (((IpmCtrlId)c.getId()).getDefInfo().getObjectDefId() == zerothObjDefId &&
                c.getToken(context) == null)
            {
                found = c;
                break;
            }
        }
        
        // Copy the zeroth task, if it was not found
        if (found == null)
        {
            // The compiled task is looked up by process definition id and zeroth object def id
            // before the copy is made.
            IpmCompiledTask cachedTask = defCache.getTask(processDefId, zerothObjDefId);
            found =  (ImrInstTask)process.copyTask(context, parent, cachedTask);
        }
        
        return found.getId().getPrimaryId();
	}

	public long lookupTaskInstancesCachedId(long processRealId,
			long realTaskId, Object passThruObject) {
    	ImrInstProcess process = (ImrInstProcess)passThruObject;
        
        // The task comes from the pass-through process; processRealId plays no part in the lookup.
        ImrInstTask task = (ImrInstTask)process.getTask((int)realTaskId);
        
        return ((IpmCtrlId)task.getId()).getDefInfo().getObjectDefId();
	}

}
