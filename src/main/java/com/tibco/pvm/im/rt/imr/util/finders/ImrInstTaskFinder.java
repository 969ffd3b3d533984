/*
 * Turns task ids into task objects for processes held in memory. It follows the same path as the
 * link finder: the process comes from the registry and compiled task data from the definition
 * cache. The difference is that a virtual task may be served by one of two proxy classes. Both
 * findVirtual and findObject make that choice from the class id in the id's definition info. A
 * BASE class gets ImrInstTaskProxy and every other class gets ImrMiTaskProxy. Real tasks are read
 * directly from the process, and the setters must all run before any lookup.
 */
package com.tibco.pvm.im.rt.imr.util.finders;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmTaskClass;
import com.tibco.pvm.api.util.PmInstantiationType;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.proxy.ImrInstTaskProxy;
import com.tibco.pvm.im.rt.imr.proxy.ImrMiTaskProxy;
import com.tibco.pvm.im.shared.util.ImProcessRegistry;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.api.impl.finder.IpmCtrlFinder;
import com.tibco.pvm.infra.api.impl.id.IpmIdInstCtrlImpl;
import com.tibco.pvm.infra.api.util.IpmIdResolver;
import com.tibco.pvm.infra.support.cache.IpmDefCache;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;

/**
 * Finds Task instances of in-memory processes by id.
 */
public class ImrInstTaskFinder implements IpmCtrlFinder<PmTask>
{
    /**
     * Live processes by owner id; an unregistered owner makes every find method return null.
     */
    private ImProcessRegistry<ImrInstProcess> processRegistry;
    private IpmIdResolver idResolver;
    /**
     * Compiled task definitions, reached by definition id plus cached id or by an id's definition
     * info.
     */
    private IpmDefCache defCache;

    /**
     * Like the link finder, this method returns null when the owner process is not registered.
     */
    public PmTask findVirtual(long ownerId, long cachedId,
                              long parentIndicatorId, boolean indicatorIsParent)
    {
        ImrInstProcess process = processRegistry.getProcess(ownerId);
        if (process == null)
            return null;
        
        // find the cached task from the cache
        long defId = process.getDefProcess().getPrimaryId();
        // The cache's task is cast to the compiled form that both proxy classes take.
        IpmCompiledTask cachedTask = (IpmCompiledTask)defCache.getTask(defId, cachedId);
        
        // create a virtual object
        IpmInstCtrlId id = new IpmIdInstCtrlImpl(
            idResolver, PmExecMode.PERSISTENT, cachedTask,
            ownerId, -1L, parentIndicatorId, indicatorIsParent);
        PmTask result;
        // The class id comes from the definition info of the id built above, which carries the
        // compiled task, so it reflects that task's class. For example, a BASE code selects the
        // plain instance proxy.
        if (id.getDefInfo().getClassId() == PmTaskClass.BASE.toCode())
        	result = new ImrInstTaskProxy(process, cachedTask, id);
        else
        	result = new ImrMiTaskProxy(process, cachedTask, id);
        
        return result;
        
    }

    /**
     * Virtual ids become proxies using the same BASE-or-other class test as findVirtual, and other
     * ids are read as real tasks from the process.
     */
    public PmTask findObject(IpmCtrlId id)
    {
        ImrInstProcess process = processRegistry.getProcess(id.getOwnerId());
        if (process == null)
            return null;
        
        PmTask result;
        if (id.getInstantiationType() == PmInstantiationType.VIRTUAL_INSTANCE)
        {
            // Here the cached task is found from the incoming id's own definition info rather than
            // from the process definition.
            IpmCompiledTask cachedTask = (IpmCompiledTask)defCache.getTask(id.getDefInfo());
            if (id.getDefInfo().getClassId() == PmTaskClass.BASE.toCode())
            	result = new ImrInstTaskProxy(process, cachedTask, (IpmInstCtrlId)id);
            else
            	result = new ImrMiTaskProxy(process, cachedTask, (IpmInstCtrlId)id);
        }
        else
        {
            // Task primary ids are narrowed to int to index the process's tasks.
            result = process.getTask((int)id.getPrimaryId());
        }
        return result;
    }

    /**
     * Returns real tasks only; the context is ignored and an unregistered owner gives null.
     */
    public PmTask findObject(PmContext pContext, long ownerId, long primaryId)
    {
        ImrInstProcess process = processRegistry.getProcess(ownerId);
        return process == null ? null : process.getTask((int)primaryId);
    }

    public void setProcessRegistry(ImProcessRegistry<ImrInstProcess> pr)
    {
        processRegistry = pr;
    }
    
    public void setDefCache(IpmDefCache dc)
    {
        defCache = dc;
    }
    
    public void setIdResolver(IpmIdResolver idR)
    {
        idResolver = idR;
    }
}
