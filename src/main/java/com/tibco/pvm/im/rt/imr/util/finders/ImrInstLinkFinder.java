/*
 * Turns link ids into link objects for processes held in memory. The owning process comes from the
 * process registry, and compiled link data comes from the definition cache. A virtual link has a
 * definition but no instance of its own, so it is answered with a new ImrInstLinkProxy that wraps
 * the process, the compiled link and an instance id. A real link is read straight from the process
 * by its primary id. The three collaborators are injected through setters and are used without
 * null checks, so they must be set before any lookup.
 */
package com.tibco.pvm.im.rt.imr.util.finders;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmInstantiationType;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.proxy.ImrInstLinkProxy;
import com.tibco.pvm.im.shared.util.ImProcessRegistry;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.api.impl.finder.IpmCtrlFinder;
import com.tibco.pvm.infra.api.impl.id.IpmIdInstCtrlImpl;
import com.tibco.pvm.infra.api.util.IpmIdResolver;
import com.tibco.pvm.infra.support.cache.IpmDefCache;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;

/**
 * Finds Link instances of in-memory processes by id.
 */
public class ImrInstLinkFinder implements IpmCtrlFinder<PmLink>
{
    /**
     * Source of live processes by owner id; every find method asks it first and returns null when
     * the owner is not registered.
     */
    private ImProcessRegistry<ImrInstProcess> processRegistry;
    private IpmIdResolver idResolver;
    /**
     * Compiled definitions, looked up either by a process definition id plus cached id, or by an
     * id's definition info.
     */
    private IpmDefCache defCache;
    
    /**
     * Builds a proxy for a link that has no real instance, or returns null when the owner process
     * is not registered.
     */
    public PmLink findVirtual(long ownerId, long cachedId,
                              long parentIndicatorId, boolean indicatorIsParent)
    {
        ImrInstProcess process = processRegistry.getProcess(ownerId);
        if (process == null)
            return null;
        
        // find the compiled link in the definition cache
        long defId = process.getDefProcess().getPrimaryId();
        String rsAlias = process.getId().getURIPrefix();
        // The cached id is resolved within the owner process's own definition, found through its
        // definition's primary id.
        IpmCompiledLink cachedLink = defCache.getLink(defId, cachedId);
        
        // create a virtual object
        IpmInstCtrlId id = new IpmIdInstCtrlImpl(
            idResolver, PmExecMode.PERSISTENT, cachedLink,
            ownerId, -1L, parentIndicatorId, indicatorIsParent);
        // The proxy pairs the process and the compiled link with the PERSISTENT-mode instance id
        // built just above.
        return new ImrInstLinkProxy(process, cachedLink, id);
    }

    /**
     * Branches on instantiation type: a virtual id is rebuilt into a proxy from the cache using
     * its definition info, and any other id is taken as a real link in the process.
     */
    public PmLink findObject(IpmCtrlId id)
    {
        ImrInstProcess process = processRegistry.getProcess(id.getOwnerId());
        if (process == null)
            return null;

        PmLink result;
        if (id.getInstantiationType() == PmInstantiationType.VIRTUAL_INSTANCE)
        {
            IpmCompiledLink cachedControl = defCache.getLink(id.getDefInfo());
            // The proxy needs the instance-id type, so an id of another type reaching this branch
            // fails with ClassCastException.
            result = new ImrInstLinkProxy(process, cachedControl, (IpmInstCtrlId) id);
        }
        else
        {
            // Real links are indexed in the process by an int, so the long primary id is narrowed
            // here.
            result = process.getLink((int)id.getPrimaryId());
        }
        return result;
    }

    /**
     * Handles real links only, never proxies; the context argument is not read.
     */
    public PmLink findObject(PmContext pContext, long ownerId, long primaryId)
    {
        ImrInstProcess process = processRegistry.getProcess(ownerId);
        return process == null ? null : process.getLink((int)primaryId);
    }
    
    public void setDefCache(IpmDefCache dc)
    {
        defCache = dc;
    }
    
    public void setIdResolver(IpmIdResolver idR)
    {
        idResolver = idR;
    }

    public void setProcessRegistry(ImProcessRegistry<ImrInstProcess> pr)
    {
        processRegistry = pr;
    }
}
