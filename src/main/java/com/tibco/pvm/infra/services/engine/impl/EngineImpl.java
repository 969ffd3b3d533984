/*
 * Groups work processors under one system service named "WorkProcessor Engine". Each lifecycle
 * call (start, stop, suspend, resume) is forwarded, in insertion order, to every processor
 * registered through addWorkProcessor. Processors must be added before the lifecycle calls that
 * should reach them. Each one must also be an IpmService, because the forwarding casts to that
 * type and would otherwise throw ClassCastException.
 */
package com.tibco.pvm.infra.services.engine.impl;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.support.work.WorkProcessor;
import com.tibco.pvm.infra.system.service.IpmService;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;

import java.util.ArrayList;
import java.util.List;

public class EngineImpl extends IpmSystemServiceAbstract {

	private List<WorkProcessor> workProcessors = new ArrayList<WorkProcessor>(2);

	protected EngineImpl() {
		super("WorkProcessor Engine");
	}

	@Override
	protected void _start(PmContext context) {
        for(WorkProcessor workProcessor : workProcessors) {
            ((IpmService)workProcessor).start(context);
        }
	}

	@Override
	protected void _stop(PmContext context) {
        for(WorkProcessor workProcessor : workProcessors) {
            ((IpmService)workProcessor).stop(context);
        }
	}

	@Override
	protected void _suspend(PmContext context) {
        for(WorkProcessor workProcessor : workProcessors) {
            ((IpmService)workProcessor).suspend(context);
        }
	}

	@Override
	protected void _resume(PmContext context) {
        for(WorkProcessor workProcessor : workProcessors) {
            ((IpmService)workProcessor).resume(context);
        }
	}
    
    /**
     * Duplicates are not filtered, so a processor added twice receives each lifecycle call twice.
     */
    public void addWorkProcessor(WorkProcessor workProcessor){
        workProcessors.add(workProcessor);
    }

}
