package com.tibco.pvm.runner;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.runner.util.PmRunnerState;

/**
 * API to create/re-hydrate process runners.
 *
 */
public interface PmProcessRunnerManager {

	/**
	 * Create new process runner using the latest deployed process.
	 * @param ctx
	 * @param processName
	 * @param runnerName
	 * @return new default process runner.
	 */
	public PmProcessRunner newRunner(PmContext ctx, PmProcessDefinition processName, String runnerName );

	/**
	 * Create new process runner using the module.
	 * @param ctx
	 * @param module
	 * @param processName
	 * @param runnerName
	 * @return new process runner configured for the module.
	 */
	public PmProcessRunner newRunner(PmContext ctx, PmModule module, PmProcessDefinition processName, String runnerName );

	/**
	 * Re-hydrate process runner from the given runner state
	 * @param ctx
	 * @param runnerState
	 * @return new process runner configured for the module specified by runner state.
	 */
	public PmProcessRunner rehydrateRunner(PmContext ctx, PmRunnerState runnerState );

	/**
	 * Perform processing required for process runner when a module is deployed
	 * @param ctx
	 * @param pmModule
	 */
	public void moduleDeployed(PmContext ctx, PmModule pmModule);

	/**
	 * Perform processing required for process runner when a module is undeployed
	 * @param ctx
	 * @param pmModule
	 */
	public void moduleUnDeployed(PmContext ctx, PmModule pmModule);
}
