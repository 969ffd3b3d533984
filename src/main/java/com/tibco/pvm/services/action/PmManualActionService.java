/*
 * Declares the service that creates, looks up and deletes action executors, which hold actions for
 * later manual execution. Executors are found either by their own id or by an external id, and
 * every call takes a PmContext.
 */
package com.tibco.pvm.services.action;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.services.action.manual.PmActionExecutor;
import com.tibco.pvm.system.util.service.PmService;

/** Service to schedule actionSpecs for manual execution later */
public interface PmManualActionService extends PmService {
    String SERVICE_NAME = "Manual Action";

    PmActionExecutor newActionExecutor(PmContext context, String externalId);
    PmActionExecutor getActionExecutor(PmContext context, String executorId);
    PmActionExecutor findActionExecutorByExtId(PmContext context, String externalId);
    void deleteActionExecutor(PmContext context, long exeId);
}
