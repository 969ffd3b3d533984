/*
 * Creates and tracks action executors for the in-memory manual action service. Each executor gets
 * an id built from its own counter, while a second counter is handed to every executor, so action
 * ids come from one sequence across all executors. Executors can be looked up by id or by external
 * id, and deleting one also clears its actions. The lifecycle hooks do nothing, so the executor
 * map and counters outlive stop and start.
 */
package com.tibco.pvm.im.shared.services.action.manual;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.services.action.IpmActionIdUtil;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;
import com.tibco.pvm.services.action.PmManualActionService;
import com.tibco.pvm.services.action.manual.PmActionExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ImManualActionService extends IpmSystemServiceAbstract
                implements PmManualActionService {
    /**
     * Numbers executors, starting at 1.
     */
    private final AtomicLong                    executorIdGenerator;
    /**
     * One counter for the action ids of all executors this service creates.
     */
    private final AtomicLong                    actionIdGenerator;
    private final Map<String, PmActionExecutor> executors;

    public ImManualActionService() {
        super("Manual Action");
        this.executorIdGenerator = new AtomicLong(0);
        this.actionIdGenerator = new AtomicLong(0);
        this.executors = new HashMap<String, PmActionExecutor>();
    }

    protected void _start(PmContext context) {
    }

    protected void _stop(PmContext context) {
    }

    protected void _suspend(PmContext context) {
    }

    protected void _resume(PmContext context) {
    }

    public boolean isInternalService() {
        return false;
    }

    public PmActionExecutor newActionExecutor(PmContext context, String externalId) {
        // The id string is built from the counter value, and deleteActionExecutor rebuilds it from
        // that same number.
        String id = IpmActionIdUtil.newExecutorId(executorIdGenerator.incrementAndGet());
        PmActionExecutor actionExecutor = new ImActionExecutor(id, externalId, actionIdGenerator);
        executors.put(id, actionExecutor);
        return actionExecutor;
    }

    public PmActionExecutor getActionExecutor(PmContext context, String executorId) {
        if (executorId == null) {
            throw new NullPointerException("executorId cannot be null");
        }
        return executors.get(executorId);
    }

    public PmActionExecutor findActionExecutorByExtId(PmContext context, String externalId) {
        if (externalId == null) {
            throw new NullPointerException("externalId cannot be null");
        }
        PmActionExecutor actionExecutor = null;
        // Linear scan in HashMap order; if two executors share an external id, which one is
        // returned is not fixed.
        for (PmActionExecutor executor : executors.values()) {
            if (externalId.equals(executor.getExternalId())) {
                actionExecutor = executor;
                break;
            }
        }
        return actionExecutor;
    }

    /**
     * The map is keyed by the executor's String id, built from the given internal id.
     */
    public void deleteActionExecutor(PmContext context, long executorId) {
        PmActionExecutor actionExecutor = executors.remove(IpmActionIdUtil.newExecutorId(executorId));
        // Clearing the removed executor empties it for any caller still holding it; an unknown
        // number removes nothing and does nothing.
        if (actionExecutor != null) {
            actionExecutor.removeActions(context);
        }
    }

}
