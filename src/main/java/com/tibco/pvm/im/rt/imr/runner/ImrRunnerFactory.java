/*
 * Creates new process runners and restores runners from passivated state.
 */
package com.tibco.pvm.im.rt.imr.runner;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.runner.PmProcessRunner;
import com.tibco.pvm.runner.util.PmRunnerState;

/**
 * Factory for ProcessRunner implementation.
 */
public interface ImrRunnerFactory {

	/**
	 * module may be null, as the runner manager's two-argument newRunner passes, and the last
	 * argument is the instance name.
	 */
	public PmProcessRunner newRunner(PmContext context, PmModule module,
			PmProcessDefinition definition, String string);
	
	public PmProcessRunner rehydrateRunner(PmContext context, PmRunnerState state);
}
