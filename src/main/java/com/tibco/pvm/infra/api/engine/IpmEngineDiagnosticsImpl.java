/*
 * Produces a thread dump of the process worker threads for an execution mode by choosing a thread
 * group name and delegating to IpmThreadUtils.
 */
package com.tibco.pvm.infra.api.engine;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.engine.PmEngineDiagnostics;

/**
 * Implementation of {@link PmEngineDiagnostics}.
 */
public class IpmEngineDiagnosticsImpl implements PmEngineDiagnostics {

	@Override
	public String getProcessWorkerThreadDump(PmExecMode execMode, boolean returnJson) {
		// IN_MEMORY selects the in-memory worker group; any other mode uses the DB worker group.
		String threadGroupName = execMode == PmExecMode.IN_MEMORY ? "In-Memory Process Worker" : "DB Process Worker";
		return IpmThreadUtils.getThreadGroupDump(threadGroupName, returnJson);
	}
}
