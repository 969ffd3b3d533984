/*
 * Builds process instances from compiled process definitions and registers each with its process
 * registry, and forwards process lifecycle notices to the paging service. One createInstance
 * overload builds fresh process work and process info bound to this creator; the other reuses a
 * supplied process info and first checks that the definition's module is enabled. Both look up the
 * compiled definition by the definition's primary id and fail if the cache has none.
 */
package com.tibco.pvm.im.rt.xm;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.xm.util.work.ImxProcessWork;
import com.tibco.pvm.im.rt.xm.util.work.ImxWorkQueueManager;
import com.tibco.pvm.im.services.paging.ImPagingService;
import com.tibco.pvm.im.shared.util.ImProcessInstanceCreator;
import com.tibco.pvm.im.shared.util.ImProcessRegistry;
import com.tibco.pvm.im.util.ImModuleReadyManager;
import com.tibco.pvm.infra.api.util.director.IpmEventDirector;
import com.tibco.pvm.infra.support.cache.IpmDefCache;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.system.manager.PmDeploymentManager;
import com.tibco.pvm.system.util.exceptions.PmSystemException;

/**
 * Process instance creator.
 * <P> The created instance is registered with the process registry<p/>
 * managed by this creator.<p/>
 */
public class ImxProcessInstanceCreator implements ImProcessInstanceCreator {
    private final String objectIdUriPrefix;
    private final IpmDefCache defCache;
    private final IpmEventDirector eventDirector;
    private final ImxWorkQueueManager workQueueManager;
    private final ImModuleReadyManager readyManager;
    private final ImProcessRegistry<ImxInstProcess> processRegistry;
    private final ImPagingService pagingService;

    public ImxProcessInstanceCreator(ImProcessRegistry<ImxInstProcess> processRegistry,
                                     IpmEventDirector eventDirector,
                                     ImxWorkQueueManager workQueueManager,
                                     ImModuleReadyManager readyManager,
                                     ImPagingService pagingService,
                                     IpmDefCache defCache,
                                     IpmSystemSettings settings) {
        // Only the object id URI prefix is kept from the settings, and it is passed to every
        // created process.
        this.objectIdUriPrefix = settings.getObjectIdUriPrefix();
        this.processRegistry = processRegistry;
        this.eventDirector = eventDirector;
        this.workQueueManager = workQueueManager;
        this.readyManager = readyManager;
        this.pagingService = pagingService;
        this.defCache = defCache;
    }

    /**
     * Creates a new process instance from the supplied process definition.
     *
     * @param context          context to use
     * @param ownerModule      the module that should own the artifact
     * @param processDef       the process definition
     * @param processInstanceName the process instance name
     * @return the newly created process instance
     */
    public PmProcessInstance createInstance(PmContext context,
                                            PmModule ownerModule,
                                            PmProcessDefinition processDef,
                                            String processInstanceName) {
        // The compiled form is found by the definition's primary id, so a definition missing from
        // the cache cannot be instantiated.
        final PmWuId id = processDef.getId();
        final IpmCompiledProcess compiledDef = defCache.getDefinition(id.getPrimaryId());
        if (compiledDef == null) {
            // Thrown with the definition's name as the only message argument.
            throw new PmSystemException(100302,
                    new Object[]{processDef.getName(context)}, null);
        }
        if (ownerModule == null) {
            // fall back to the module of the definition
            ownerModule = processDef.getModule(context);
        }
        // Each process made by this overload gets its own process work and its own process info,
        // which points back to this creator.
        final ImxProcessWork processWork = new ImxProcessWork(eventDirector, workQueueManager, readyManager, context.getSysContext().getLogger());
        final ImxProcessInfo processInfo = new ImxProcessInfoImpl(this, processWork);
        // An id is taken from the registry for each new process; this overload passes false where
        // the shared-info overload passes true.
        final ImxInstProcess process = new ImxInstProcess(processInfo, compiledDef, ownerModule,
                                        processRegistry.generateId(), false, objectIdUriPrefix);
        process.setName(context, processInstanceName);
        // The process work is bound to its process after construction, because the process info it
        // belongs to has to exist first.
        processInfo.getProcessWork().setMasterProcess(process);
        // Registration happens last, after the name and process work are set, so the registry only
        // ever receives a fully set up process.
        processRegistry.registerProcess(process);
        return process;
    }

    /**
     * Creates a process instance that uses the supplied process info.
     *
     * @param context             context to use
     * @param ownerModule         the module that should own the artifact
     * @param processDef          process prototype to use
     * @param processInstanceName the process instance name
     * @param processInfo         the process info to share
     * @return process instance created
     */
    public ImxInstProcess createInstance(final PmContext context,
                                  final PmModule ownerModule,
                                  final PmProcessDefinition processDef,
                                  final String processInstanceName,
                                  final ImxProcessInfo processInfo) {
        final PmWuId id = processDef.getId();
        final IpmCompiledProcess compiledDef = defCache.getDefinition(id.getPrimaryId());
        if (compiledDef == null) {
            throw new PmSystemException(100302,
                    new Object[]{processDef.getName(context)}, null);
        }
        final PmDeploymentManager deploymentManager = context.getSession().getDeploymentManager();
        // Unlike the other overload, this one refuses definitions whose module the session's
        // deployment manager reports as not enabled.
        if (!deploymentManager.isModuleEnabled(context, processDef.getModule(context))) {
            throw new PmSystemException(100308,
                    new Object[]{processDef.getName(context)}, null);
        }
        PmModule owner = ownerModule;
        if (owner == null) {
            owner = processDef.getModule(context);
        }
        // The supplied process info is shared as is, so no new process work is made and
        // setMasterProcess is not called here.
        final ImxInstProcess process = new ImxInstProcess(processInfo, compiledDef, owner, processRegistry.generateId(), true, objectIdUriPrefix);
        process.setName(context, processInstanceName);
        processRegistry.registerProcess(process);
        return process;
    }

    public void unregisterProcess(ImxInstProcess process) {
        // Removes the process from the registry this creator registers processes with.
        processRegistry.unRegisterProcess(process);
    }

    public void processCreated(ImxInstProcess process) {
        // This and the three methods below forward lifecycle notices unchanged to the paging
        // service.
        pagingService.processCreated(process);
    }

    public void processDeleted(ImxInstProcess process) {
        pagingService.processDeleted(process);
    }

    public void processReleased(ImxInstProcess process) {
        pagingService.processReleased(process);
    }

    public void processScheduled(ImxInstProcess process) {
        pagingService.processScheduled(process);
    }
}
