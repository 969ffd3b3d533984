/*
 * Extends the local engine API with lifecycle commands that run either immediately or by
 * scheduling, each within a caller's context.
 */
package com.tibco.pvm.infra.api.engine;

import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.api.session.PmContext;

public interface IpmLocalEngine extends PmLocalEngine {

	enum EngineCommand {
		START, STOP, SUSPEND, RESUME;
	};

	void executeEngineCommand(PmContext context, EngineCommand command);
	
	void scheduleEngineCommand(PmContext context, EngineCommand command);
}
