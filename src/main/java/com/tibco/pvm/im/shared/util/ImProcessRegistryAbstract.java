/*
 * Keeps process instances in a concurrent map keyed by each instance's primary id and serves both
 * the registry operations and object lookups by id. Register and unregister key on the primary id,
 * so registering another instance with the same primary id replaces the earlier one. The module
 * checks scan all values and count an instance as present while its status is below 500. Id
 * generation is left to subclasses.
 */
package com.tibco.pvm.im.shared.util;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.finder.IpmObjFinder;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ImProcessRegistryAbstract<P extends PmProcessInstance>
    implements ImProcessRegistry<P>, IpmObjFinder<PmProcess, PmWuId>
{
    /**
     * ConcurrentHashMap lets scans run while others register or unregister. Its values view is
     * live, so removals through that view's iterator, as the manager's delete methods do, drop
     * entries from this map.
     */
    private final Map<Long, P> processes = new ConcurrentHashMap<Long, P>();

    protected ImProcessRegistryAbstract()
    {
    }

    public void registerProcess(P process)
    {
        processes.put(process.getId().getPrimaryId(), process);
    }

    public void unRegisterProcess(PmProcessInstance process)
    {
        processes.remove(process.getId().getPrimaryId());
    }

    public P getProcess(long processId)
    {
        return processes.get(processId);
    }

    public Collection<P> getProcesses()
    {
        return processes.values();
    }

    public boolean ownerModuleHasInstances(PmContext pmContext, PmModule pmModule)
    {
        long moduleId = pmModule.getId().getPrimaryId();
        return ownerModuleHasInstances(pmContext, moduleId);
    }

    public boolean ownerModuleHasInstances(PmContext pmContext, long moduleId)
    {
        for (PmProcessInstance process : processes.values())
        {
            if (process.getId().getOwnerId() != moduleId) continue;

            // statuses of 500 and above are final
            if (process.getLifeCycleStatus(pmContext) < 500) return true;
        }
        return false;
    }

    /**
     * Unlike ownerModuleHasInstances, this also counts instances whose own module, not only their
     * owner, has this id.
     */
    public boolean moduleHasInstances(PmContext pmContext, PmModule pmModule)
    {
        long moduleId = pmModule.getId().getPrimaryId();
        for (PmProcessInstance process : processes.values())
        {
            if (   (process.getId().getOwnerId() != moduleId)
                && (process.getModule(pmContext).getId().getPrimaryId() != moduleId) ) continue;

            if (process.getLifeCycleStatus(pmContext) < 500) return true;
        }
        return false;
    }

    public PmProcess findObject(PmWuId pmWuId)
    {
        return processes.get(pmWuId.getPrimaryId());
    }

    public PmProcess findObject(PmContext pmContext, long ownerId, long objectId)
    {
        // Looks up by objectId alone; ownerId does not narrow the result.
        return processes.get(objectId);
    }
}
