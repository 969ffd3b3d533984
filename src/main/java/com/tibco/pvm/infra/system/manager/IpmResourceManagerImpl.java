/*
 * Exposes resource operations by forwarding each one to an IpmResourceStore. The store also holds
 * the listener, so setListener and getListener both go through it. Several methods drop the
 * context, or reduce an API object to an id, before delegating.
 */
package com.tibco.pvm.infra.system.manager;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.resource.PmResourceFilter;
import com.tibco.pvm.api.resource.PmResourceListener;
import com.tibco.pvm.api.resource.PmResourceSpec;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.manager.store.IpmResourceStore;
import com.tibco.pvm.system.manager.PmResourceManager;

import java.util.List;

public class IpmResourceManagerImpl implements PmResourceManager
{
    IpmResourceStore resourceStore;

    public IpmResourceManagerImpl(IpmResourceStore resourceStore)
    {
        this.resourceStore = resourceStore;
    }

    public PmResource newResource(PmContext context, PmResourceSpec resourceSpec)
    {
        // The context is not forwarded; the store creates the resource from the spec alone.
        return resourceStore.newResource(resourceSpec);
    }

    @Override
    public PmResource newResource(PmContext context, PmEngine engine, PmResourceSpec resourceSpec)
    {
        return resourceStore.newResource(context, engine, resourceSpec);
    }

    @Override
    public PmResource getResource(PmContext context,PmEngine engine, String name)
    {
        return resourceStore.getResource(context,engine, name);
    }

    @Override
    public List<PmResource> getResources(PmContext context,String prefix)
    {
        return resourceStore.getResources(context, prefix);
    }

    @Override
    public List<PmResource> getOrphanedResources(PmContext context, PmResourceFilter filter)
    {
        // Only the filter reaches the store; the context is dropped.
        return resourceStore.getOrphanedResources(filter);
    }

    @Override
    public List<PmResource> getResources(PmContext context, PmEngine engine, PmResourceFilter filter)
    {
        // The engine is reduced to its id, which goes to the store's int-id overload, so a null
        // engine throws NullPointerException here.
        return resourceStore.getResources(engine.getId(), filter);
    }
    
    @Override
    public List<PmResource> getResources(PmContext context, PmResourceFilter filter)
    {
        return resourceStore.getResources(filter);
    }

    @Override
    public boolean deleteResource(PmContext context, PmResource resource)
    {
        // The store receives only the resource's primary id, and its boolean result is returned
        // unchanged.
        return resourceStore.deleteResource(resource.getId().getPrimaryId());
    }
    
    public PmResource getResource(PmContext context, long id)
    {
        // Looks the resource up by numeric id; the context is not used.
        return resourceStore.getResource(id);
    }

    @Override
    public void setListener(PmContext context, PmResourceListener listener)
    {
        resourceStore.setListener(listener);
    }

    public PmResourceListener getListener()
    {
        // Returns whatever listener the store holds; this manager keeps no listener field of its
        // own.
        return resourceStore.getListener();
    }

}
