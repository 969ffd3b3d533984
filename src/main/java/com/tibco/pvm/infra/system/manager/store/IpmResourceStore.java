/*
 * Declares the resource persistence operations that IpmResourceManagerImpl delegates to, including
 * keeping the resource listener.
 */
package com.tibco.pvm.infra.system.manager.store;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.resource.PmResourceFilter;
import com.tibco.pvm.api.resource.PmResourceListener;
import com.tibco.pvm.api.resource.PmResourceSpec;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.util.IpmStore;

import java.util.List;

public interface IpmResourceStore extends IpmStore
{
    PmResource getResource(String resourceName);

    /**
     * Receives a primary id, since the manager passes the resource id's primary id and returns
     * this boolean as it is.
     */
    boolean deleteResource(long resourceId);

    PmResource newResource(PmResourceSpec resSpec);

    PmResource newResource(PmContext context, PmEngine engine, PmResourceSpec resSpec);

    PmResource getResource(PmContext context, PmEngine engine, String name);

    /**
     * id is the engine's id, as passed by the manager's engine-filtered getResources.
     */
    List<PmResource> getResources(int id, PmResourceFilter filter);

    List<PmResource> getOrphanedResources(PmResourceFilter filter);
    
    List<PmResource> getResources(PmResourceFilter filter);

    PmResource getResource(long id);

    /**
     * The manager's getListener reads the listener back through this store, so the listener is
     * kept here.
     */
    void setListener(PmResourceListener listener);

    PmResourceListener getListener();
    
    List<PmResource> getResources(PmContext context, String prefix);


}
