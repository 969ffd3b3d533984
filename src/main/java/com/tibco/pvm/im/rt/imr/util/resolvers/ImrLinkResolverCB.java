/*
 * Resolves link ids for in-memory processes. Callers hand in the owning ImrInstProcess as an
 * untyped pass-through object, and each method casts it back. A real id is answered by the
 * process's link at that primary id, and a virtual id by the compiled link from the cache.
 * findOrCreateZeroth looks under a parent task for a reusable link with a matching definition and
 * no token. If none exists, it copies one from the compiled definition, and it then stamps the
 * link's primary id into the id being resolved. findOrCreateZerothTask applies the same
 * find-or-copy rule to child tasks.
 */
package com.tibco.pvm.im.rt.imr.util.resolvers;

import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.imr.ImrInstLink;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.support.cache.IpmDefCache;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.infra.util.IpmIdObjectResolverCallback;

import java.util.List;

/**
 * Resolves Link-instance ids.
 * This is the Id Resolver Callback for instance link objects.
 */
public class ImrLinkResolverCB implements IpmIdObjectResolverCallback<PmLink, ImrInstLink>
{
    /**
     * The only state held; the process itself is never stored and arrives with each call.
     */
    final private IpmDefCache defCache;
    
    public ImrLinkResolverCB(IpmDefCache cache)
    {
        defCache = cache;
    }
    
    /** {@inheritDoc} */
    public ImrInstLink lookupReal(IpmInstCtrlId task, Object passThruObject)
    {
    	// The pass-through object must be the owning process, or the cast fails.
    	ImrInstProcess process = (ImrInstProcess)passThruObject;
    	return process.getLink((int)task.getPrimaryId());
    }

    /** {@inheritDoc} */
    public PmLink lookupVirtual(IpmInstCtrlId task)
    {
        // Returns the shared compiled link, not an instance.
        return defCache.getLink(task.getDefInfo());
    }
    /** {@inheritDoc} */
    public ImrInstLink findOrCreateZeroth(PmContext context, long afterTaskRealId, IpmInstCtrlId resolvable, Object passThruObject)
    {
        ImrInstProcess process = (ImrInstProcess)passThruObject;
    	// The parent is the real task after which the link sits; its child links are the
    	// candidates.
    	ImrInstTask parent = process.getTask((int)afterTaskRealId);
        List links = parent.getChildLinks();
        
        long objDef = resolvable.getDefInfo().getObjectDefId();
        ImrInstLink found = null;
        for (ImrInstLink l: (List<ImrInstLink>) links)
        {
            // The first child in list order from the same definition object whose token is null in
            // this context wins. For example, children with def ids 7, 9, 7, where the first 7
            // holds a token, yield the second 7.
            if (((IpmCtrlId)l.getId()).getDefInfo().getObjectDefId() == objDef &&
                l.getToken(context) == null)
            {
                found = l;
                break;
            }
        }
        
        // Copy the zeroth link, if it was not found
        if (found == null)
        {
            // No reusable link exists, so a fresh one is copied from the compiled definition under
            // the parent.
            IpmCompiledLink cachedTask = defCache.getLink(resolvable.getDefInfo());
            found =  (ImrInstLink)process.copyLink(parent, cachedTask);
        }
        
        // set this instance as the one
        resolvable.setPrimaryId(found.getId().getPrimaryId());
        
        // The resolvable id has been updated in place with this instance's primary id, so later
        // uses of that id point here.
        return found;
    }

	/**
	 * Searches the parent's child tasks using the same null-token rule, with the definition object
	 * id given directly. Only the primary id is returned and no id object is changed. ownerId is
	 * not read, and processDefId is used only to fetch the compiled task when a copy is needed.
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
            // The compiled task is fetched by process definition id plus the zeroth task's object
            // def id, then copied under the parent.
            IpmCompiledTask cachedTask = (IpmCompiledTask)defCache.getTask(processDefId, zerothObjDefId);
            found =  (ImrInstTask)process.copyTask(context, parent, cachedTask);
        }
        
        return found.getId().getPrimaryId();
	}

	/**
	 * processRealId is not read; the object def id comes from the task's own id, taken from the
	 * pass-through process.
	 */
	public long lookupTaskInstancesCachedId(long processRealId,
			long realTaskId, Object passThruObject) {
    	ImrInstProcess process = (ImrInstProcess)passThruObject;
        
        ImrInstTask task = process.getTask((int)realTaskId);
        
        return ((IpmCtrlId)task.getId()).getDefInfo().getObjectDefId();
	}

}
