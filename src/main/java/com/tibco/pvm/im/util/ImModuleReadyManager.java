/*
 * Parks process instances whose module is not ready yet and restarts them once it is. holdProcess
 * records a process under its module's primary id while holding the inherited LOCK. When the
 * superclass reports the module ready, moduleReady takes that list and reschedules the work of
 * each process; moduleRemoved and clear discard held processes without rescheduling them.
 */
package com.tibco.pvm.im.util;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.support.work.Work;
import com.tibco.pvm.infra.support.work.WorkHolder;
import com.tibco.pvm.infra.util.module.IpmModuleReadyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class ImModuleReadyManager extends IpmModuleReadyManager {

    public ImModuleReadyManager(final Logger sysLogger) {
        super(sysLogger);
    }

    /**
     * Lists of held processes keyed by module primary id; an entry exists only while at least one
     * process waits for that module.
     */
    private final Map<Long, List<PmProcessInstance>> processesByModule =
            new HashMap<Long, List<PmProcessInstance>>();

    @Override
    public void clear() {
        super.clear();
        this.processesByModule.clear();
    }

    @Override
    protected void moduleReady(final PmContext context, final PmModule module) {
    	final Logger logger = context.getSysContext().getLogger();
        final long moduleId = module.getId().getPrimaryId();
        // Removing the list first means a later ready signal for the same module finds nothing to
        // reschedule.
        final List<PmProcessInstance> processes = this.processesByModule.remove(moduleId);
        if (processes != null) {
            if (logger.isTraceEnabled()) {
                logger.trace(
                        String.format("Rescheduling %d processes for Module %s", processes.size(), module));
            }

            for (final PmProcessInstance process : processes) {
                // Only processes that are WorkHolders can be rescheduled; any other held process
                // is dropped along with the list.
                if (process instanceof WorkHolder) {
                    final Work processWork = ((WorkHolder) process).getWork();
                    processWork.rescheduleWork(context);
                }
            }
        }
    }

    @Override
    protected void moduleRemoved(final PmContext context, final long moduleId) {
        this.processesByModule.remove(moduleId);
    }

    public boolean holdProcess(final PmContext context, final PmModule module,
            final PmProcessInstance process) {
        synchronized (LOCK) {
            // The readiness check and the insertion happen under one lock; false tells the caller
            // that the module is ready and nothing was held.
            if (!module.isReady()) {
            	final Logger logger = context.getSysContext().getLogger();
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("Holding - Module:%s, Process:%s ", module, process));
                }

                final long moduleId = module.getId().getPrimaryId();
                List<PmProcessInstance> processes = this.processesByModule.get(moduleId);
                if (processes == null) {
                    processes = new ArrayList<PmProcessInstance>();
                    this.processesByModule.put(moduleId, processes);
                }

                processes.add(process);
                return true;
            } else {
                return false;
            }
        }
    }

}
