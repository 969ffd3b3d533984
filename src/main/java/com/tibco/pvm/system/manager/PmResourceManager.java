package com.tibco.pvm.system.manager;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.resource.PmResourceFilter;
import com.tibco.pvm.api.resource.PmResourceListener;
import com.tibco.pvm.api.resource.PmResourceSpec;
import com.tibco.pvm.api.session.PmContext;

import java.util.List;

public interface PmResourceManager {

    /**
     * This creates a resource for the given engine from a spec.
     */
    PmResource newResource(PmContext ctx, PmEngine engine, PmResourceSpec spec);

    /**
     * Returns the resource with the given resource id.
     * This method does not return resource that has expired.
     * <br/>
     * Depending on the implementation of the resource allocation policy
     * the resource could be shared across multiple engine instances.
     * Hence this method could successfully return resource that is 
     * active on another engine. 
     * 
     * @param ctx the pm context
     * @param id the resource id
     * @return the PmResource instance
     */
    PmResource getResource(PmContext ctx, PmEngine engine, String id);

    /**
     * Returns all active resources that are associated with an engine instance
     * specified by a String engine id.
     * 
     * @param ctx the pm context
     * @param engine if <code>null</code> returns all resources else
     *               resources associated with the engine instance specified.
     * @return a list of resources 
     */
    List<PmResource> getResources(PmContext ctx, String engine);

    /**
     * Uses the filter to return both active and/or pending resources.
     * For pending resource <code>engine</code> can be <code>null</code>
     * 
     * @param engine may be null when PmResourceFilter = PENDING
     */
    List<PmResource> getResources(PmContext ctx, PmEngine engine, PmResourceFilter f);

    /**
     * This takes no engine, because the resources it returns are selected independently of any
     * single engine.
     */
    List<PmResource> getOrphanedResources(PmContext ctx, PmResourceFilter f);

    /**
     * Returns resources with the specified filter criteria. If the
     * <code>PmResourceFilter</code> is <code>null</code> all the resources
     * are returned.
     * 
     * @param f the PmResourceFilter
     * @return the list of resources in the system 
     */
    List<PmResource> getResources(PmContext ctx, PmResourceFilter f);

    /**
     * Deletes the given resource. Note that it is responsibility of the 
     * implementation to delete local resource descriptors if a persistent
     * resource is being deleted.
     * 
     * @param ctx the pm context
     * @param r the resource to be deleted
     * @return true if this system owned the resource and deleted it, false if the
     *         resource was owned by another system or another system has been allocated
     */
    boolean deleteResource(PmContext ctx, PmResource r);

    /**
     * Sets a listener for resource specific events such as reallocation
     * of resources across groups.
     */
    void setListener(PmContext ctx, PmResourceListener listener);

}
