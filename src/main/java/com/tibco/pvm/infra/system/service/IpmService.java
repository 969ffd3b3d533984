/*
 * Adds lifecycle operations that take the session context to the base service contract: start,
 * stop, suspend and resume.
 */
package com.tibco.pvm.infra.system.service;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.system.util.service.PmService;

public interface IpmService extends PmService {

    public void start(PmContext context);

    public void stop(PmContext context);

    public void suspend(PmContext context);

    public void resume(PmContext context);

}
