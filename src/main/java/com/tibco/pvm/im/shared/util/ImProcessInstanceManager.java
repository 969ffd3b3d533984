/*
 * Manages process instances held in an in-memory registry and hands creation to a pluggable
 * creator. Each query, delete and life-cycle method walks the registry's full collection. It keeps
 * instances whose id owner equals the module's primary id and, when a definition is given, whose
 * object definition id equals the definition's primary id. A life-cycle status of 500 or above
 * counts as final. The overloads that take a PmExecMode ignore it, take the module from the
 * definition where needed, and call the module-based forms.
 */
package com.tibco.pvm.im.shared.util;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.infra.api.id.IpmWuId;
import com.tibco.pvm.system.manager.PmProcessInstanceManager;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ImProcessInstanceManager implements PmProcessInstanceManager
{
    /**
     * Source of every instance scanned; the delete methods remove through the iterator of its
     * collection, so removals reach the registry only if that collection is a live view.
     */
    private final ImProcessRegistry<?> processRegistry;
    private final ImProcessInstanceCreator instanceCreator;

    /**
     * Protected, so only subclasses or code in the same package build a manager, and they supply
     * both collaborators.
     */
    protected ImProcessInstanceManager(ImProcessRegistry<?> processRegistry, ImProcessInstanceCreator instanceCreator)
    {
        this.processRegistry = processRegistry;
        this.instanceCreator = instanceCreator;
    }

    public PmProcessInstance createInstance(PmContext pmContext, PmModule pmOwnerModule, PmProcessDefinition pmProcessDefinition,
                                            String name)
    {
        // Only the definition is checked here; the context, module and name go to the creator as
        // given.
        PmJavaUtil.nonNullParam(pmProcessDefinition, "definition");
        return instanceCreator.createInstance(pmContext, pmOwnerModule, pmProcessDefinition, name);
    }

    public List<PmProcessInstance> getProcessInstances(PmContext pmContext, PmModule pmOwnerModule,
                                                       PmProcessDefinition pmProcessDefinition, Short status)
    {
        PmJavaUtil.nonNullParam(pmOwnerModule, "ownerModule");

        long moduleId = pmOwnerModule.getId().getPrimaryId();
        // -1 means no definition filter: with a null definition, every instance owned by the
        // module matches, e.g. module 7 keeps all instances whose owner id is 7.
        long definitionId = (pmProcessDefinition == null) ? -1 : pmProcessDefinition.getId().getPrimaryId();

        Collection<? extends PmProcessInstance> allProcesses = processRegistry.getProcesses();
        List<PmProcessInstance> processes = new ArrayList<PmProcessInstance>();

        for (Object aProcess : allProcesses)
        {
            PmProcessInstance process = (PmProcessInstance)aProcess;
            // Throws ClassCastException if an instance's id is not an IpmWuId.
            IpmWuId wuId = (IpmWuId)process.getId();
            if (wuId.getOwnerId() != moduleId) continue;

            if (definitionId != -1 && (wuId.getObjectDefId() != definitionId)) continue;

            // A null status means no status filter, so the instance is added without reading its
            // life-cycle status.
            if (status == null)
            {
                processes.add(process);
                continue;
            }
            short processStatus = process.getLifeCycleStatus(pmContext);
            // The Short is unboxed for the comparison; e.g. status 500 keeps only instances whose
            // current status is exactly 500.
            if (processStatus == status)
            {
                processes.add(process);
            }
        }
        return processes;
    }

    /**
     * Returns false at the first matching instance below status 500; if there is none, including
     * when no instance matches at all, returns true.
     */
    public boolean allInstancesInFinalStatus(PmContext pmContext, PmModule pmOwnerModule, PmProcessDefinition pmProcessDefinition)
    {
        PmJavaUtil.nonNullParam(pmOwnerModule, "ownerModule");

        long moduleId = pmOwnerModule.getId().getPrimaryId();
        long definitionId = (pmProcessDefinition == null) ? -1 : pmProcessDefinition.getId().getPrimaryId();

        Collection<? extends PmProcessInstance> allProcesses = processRegistry.getProcesses();

        for (Object aProcess : allProcesses)
        {
            PmProcessInstance process = (PmProcessInstance)aProcess;
            IpmWuId wuId = (IpmWuId)process.getId();
            if (wuId.getOwnerId() != moduleId) continue;

            if (definitionId != -1 && (wuId.getObjectDefId() != definitionId)) continue;

            // statuses of 500 and above are final
            short processStatus = process.getLifeCycleStatus(pmContext);
            if (processStatus < 500)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the same test as allInstancesInFinalStatus; the PmExecMode overloads below route to
     * this name.
     */
    public boolean allInstancesInFinalState(PmContext pmContext, PmModule pmOwnerModule, PmProcessDefinition pmProcessDefinition)
    {
        PmJavaUtil.nonNullParam(pmOwnerModule, "ownerModule");

        long moduleId = pmOwnerModule.getId().getPrimaryId();
        long definitionId = (pmProcessDefinition == null) ? -1 : pmProcessDefinition.getId().getPrimaryId();

        Collection<? extends PmProcessInstance> allProcesses = processRegistry.getProcesses();

        for (Object aProcess : allProcesses)
        {
            PmProcessInstance process = (PmProcessInstance)aProcess;
            IpmWuId wuId = (IpmWuId)process.getId();
            if (wuId.getOwnerId() != moduleId) continue;

            if (definitionId != -1 && (wuId.getObjectDefId() != definitionId)) continue;

            short processStatus = process.getLifeCycleStatus(pmContext);
            if (processStatus < 500)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * With finalStatus null, removes each matching instance at status 500 or above; with a value,
     * removes only those whose status equals it exactly, final or not. Example: statuses 300, 500
     * and 520 give 2 removals with null and 1 with 300.
     */
    public int deleteInstances(PmContext pmContext, PmModule pmOwnerModule, PmProcessDefinition pmProcessDefinition, Short finalStatus)
    {
        PmJavaUtil.nonNullParam(pmOwnerModule, "ownerModule");

        long moduleId = pmOwnerModule.getId().getPrimaryId();
        long definitionId = (pmProcessDefinition == null) ? -1 : pmProcessDefinition.getId().getPrimaryId();

        Collection<? extends PmProcessInstance> allProcesses = processRegistry.getProcesses();

        int numDeleted = 0;
        // An explicit iterator lets matching entries be removed during the scan via
        // procs.remove(); removing through the collection inside a for-each loop throws
        // ConcurrentModificationException on many collection types.
        for (Iterator procs = allProcesses.iterator(); procs.hasNext(); )
        {
            PmProcessInstance process = (PmProcessInstance)procs.next();
            IpmWuId wuId = (IpmWuId)process.getId();
            if (wuId.getOwnerId() != moduleId) continue;

            if (definitionId != -1 && (wuId.getObjectDefId() != definitionId)) continue;

            short processStatus = process.getLifeCycleStatus(pmContext);
            if (finalStatus == null && processStatus >= 500)
            {
                procs.remove();
                numDeleted++;
            }
            else if (finalStatus != null && processStatus == finalStatus)
            {
                procs.remove();
                numDeleted++;
            }
        }
        return numDeleted;
    }

    /**
     * Removes every matching instance whatever its status and returns how many were removed.
     */
    public int forceDeleteInstances(PmContext pmContext, PmModule pmOwnerModule, PmProcessDefinition pmProcessDefinition)
    {
        PmJavaUtil.nonNullParam(pmOwnerModule, "ownerModule");

        long moduleId = pmOwnerModule.getId().getPrimaryId();
        long definitionId = (pmProcessDefinition == null) ? -1 : pmProcessDefinition.getId().getPrimaryId();

        Collection<? extends PmProcessInstance> allProcesses = processRegistry.getProcesses();

        int numDeleted = 0;
        for (Iterator procs = allProcesses.iterator(); procs.hasNext(); )
        {
            PmProcessInstance process = (PmProcessInstance)procs.next();
            IpmWuId wuId = (IpmWuId)process.getId();
            if (wuId.getOwnerId() != moduleId) continue;

            if (definitionId != -1 && (wuId.getObjectDefId() != definitionId)) continue;

            procs.remove();
            numDeleted++;
        }
        return numDeleted;
    }

    /**
     * Schedules the action on each matching instance whose status is below 410 and returns how
     * many received it. Example: statuses 100, 409, 410 and 600 give a count of 2.
     */
    public int scheduleLifeCycleAction(PmContext pmContext, PmModule pmOwnerModule, PmProcessDefinition pmProcessDefinition, PmLifeCycle.Action action,
                                       PmPriority pmPriority)
    {
        long moduleId = pmOwnerModule.getId().getPrimaryId();
        long definitionId = (pmProcessDefinition == null) ? -1 : pmProcessDefinition.getId().getPrimaryId();

        int count = 0;
        Collection<? extends PmProcessInstance> allProcesses = processRegistry.getProcesses();
        for (Object aProcess : allProcesses)
        {
            PmProcessInstance process = (PmProcessInstance)aProcess;
            IpmWuId wuId = (IpmWuId)process.getId();
            if (wuId.getOwnerId() != moduleId) continue;

            if (definitionId != -1 && (wuId.getObjectDefId() != definitionId)) continue;

            // only instances below status 410 get the action
            short processStatus = process.getLifeCycleStatus(pmContext);
            // Status 450, for example, is skipped here even though it is not yet final (below
            // 500).
            if (processStatus >= 410) continue;

            process.scheduleLifeCycleAction(pmContext, action, null);
            count++;
        }
        return count;
    }

    public int purgeTruncatedInstances(PmContext pmContext, PmProcessDefinition pmProcessDefinition, Date date, Short aShort, Integer integer)
    {
        return 0;
    }

    /**
     * Ignores the exec mode and forwards to the module-first form with the parameters reordered.
     */
    public PmProcessInstance createInstance(PmContext pmContext, PmExecMode pmExecMode, PmProcessDefinition pmProcessDefinition,
                                            PmModule pmOwnerModule, String name)
    {
        return createInstance(pmContext, pmOwnerModule, pmProcessDefinition, name);
    }

    public PmProcessInstance createInstance(PmContext pmContext, PmExecMode pmExecMode, PmProcessDefinition pmProcessDefinition,
                                            String name)
    {
        // The module is taken from the definition, so the definition must not be null here; the
        // same holds for the other definition-based overloads below.
        return createInstance(pmContext, pmProcessDefinition.getModule(pmContext), pmProcessDefinition, name);
    }

    public List<PmProcessInstance> getProcessInstances(PmContext pmContext, PmExecMode pmExecMode, PmProcessDefinition pmProcessDefinition,
                                                       Short status)
    {
        return getProcessInstances(pmContext, pmProcessDefinition.getModule(pmContext), pmProcessDefinition, status);
    }

    public boolean allInstancesInFinalState(PmContext pmContext, PmExecMode pmExecMode, PmProcessDefinition pmProcessDefinition)
    {
        return allInstancesInFinalState(pmContext, pmProcessDefinition.getModule(pmContext), pmProcessDefinition);
    }

    /**
     * Passes a null definition, so every instance owned by the module is checked.
     */
    public boolean allInstancesInFinalState(PmContext pmContext, PmExecMode pmExecMode, PmModule pmRuntimeModule)
    {
        return allInstancesInFinalState(pmContext, pmRuntimeModule, null);
    }

    public int deleteInstances(PmContext pmContext, PmExecMode pmExecMode, PmProcessDefinition pmProcessDefinition, Short status)
    {
        return deleteInstances(pmContext, pmProcessDefinition.getModule(pmContext), pmProcessDefinition, status);
    }

    public int forceDeleteInstances(PmContext pmContext, PmExecMode pmExecMode, PmProcessDefinition pmProcessDefinition)
    {
        return forceDeleteInstances(pmContext, pmProcessDefinition.getModule(pmContext), pmProcessDefinition);
    }

    public int scheduleLifeCycleAction(PmContext pmContext, PmExecMode pmExecMode, PmProcessDefinition pmProcessDefinition,
                                       PmLifeCycle.Action action, PmPriority pmPriority)
    {
        return scheduleLifeCycleAction(pmContext, pmProcessDefinition.getModule(pmContext), pmProcessDefinition, action, pmPriority);
    }

    public int scheduleLifeCycleAction(PmContext pmContext, PmExecMode pmExecMode, PmModule pmOwnerModule, PmLifeCycle.Action action,
                                       PmPriority pmPriority)
    {
        // A null definition makes the action reach every eligible instance of the module.
        return scheduleLifeCycleAction(pmContext, pmOwnerModule, null, action, pmPriority);
    }
}
