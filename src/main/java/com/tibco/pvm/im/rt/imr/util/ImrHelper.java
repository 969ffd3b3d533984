/*
 * Read-only access point for the in-memory runtime's shared collaborators: context, event
 * director, work queue manager, id and indicator resolvers, link and task resolver callbacks,
 * definition cache, process registry and serializer registry.
 */
package com.tibco.pvm.im.rt.imr.util;

import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.imr.ImrInstLink;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.im.shared.util.ImProcessRegistry;
import com.tibco.pvm.infra.api.impl.id.IpmIdIndicatorResolver;
import com.tibco.pvm.infra.api.util.director.IpmEventDirector;
import com.tibco.pvm.infra.support.cache.IpmDefCache;
import com.tibco.pvm.infra.support.work.WorkQueueManager;
import com.tibco.pvm.infra.util.IpmIdObjectResolver;
import com.tibco.pvm.infra.util.IpmIdObjectResolverCallback;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;

public interface ImrHelper {

    public PmContext getContext();

    /**
     * Tells whether setter validation is turned on for this runtime.
     */
    public boolean validateSetters();
    
    public IpmEventDirector getEventDirector();
    
    public WorkQueueManager getWorkQueueManager();
    
    public IpmIdObjectResolver getObjResolver();

    public IpmIdIndicatorResolver getIndicatorResolver();

    /**
     * Callback that the id object resolver uses to turn link ids into ImrInstLink instances.
     */
    public IpmIdObjectResolverCallback<PmLink, ImrInstLink> getLinkResolverCB();

    public IpmIdObjectResolverCallback<PmTask, ImrInstTask> getTaskResolverCB();

    public IpmDefCache getDefCache();

    public ImProcessRegistry<ImrInstProcess> getProcessRegistry();

    public IpmSerializerRegistry getSerializerRegistry();
}
