/*
 * Default fault handler that picks its action from the work unit's execution mode alone.
 * Persistent work units get RETRY and any other mode gets FAIL; the fault, context and event are
 * not consulted.
 */
package com.tibco.pvm.api.engine.util;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;

/**
 * Default implementation of PmEngineFaultHandler for transient and persistent execution
 * modes
 * 
 *
 */
public class PmEngineFaultHandlerDefault implements PmEngineFaultHandler {

	@Override
	public FaultAction onFault(PmContext opCtx, PmEngineFault fault, PmWorkUnit workUnit, PmObjectEvent event) {
		// workUnit must be non-null, because its id is read before any check.
		if (workUnit.getId().getExecMode() == PmExecMode.PERSISTENT)
			return FaultAction.RETRY;
		else 
			return FaultAction.FAIL;
	}

}
