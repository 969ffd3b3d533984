/*
 * Puts the runner factory and the runner manager behind the PmProcessRunnerManager interface.
 * Creating and rehydrating runners goes to the factory. Module deploy and undeploy events go to
 * the manager, which cancels a module's runners on undeploy.
 */
package com.tibco.pvm.im.rt.imr.runner;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.runner.PmProcessRunner;
import com.tibco.pvm.runner.PmProcessRunnerManager;
import com.tibco.pvm.runner.util.PmRunnerState;

/**
 * Implementation of PmProcessRunnerManager component for ImrEngine.
 */
public class ImrProcessRunnerManager implements PmProcessRunnerManager {

	private final ImrRunnerManager runnerManager;
	private final ImrRunnerFactory runnerFactory;

	/**
	 * Private, and it is the class's only constructor.
	 */
	private ImrProcessRunnerManager(ImrRunnerManager runnerManager, ImrRunnerFactory runnerFactory) {
		this.runnerManager = runnerManager;
		this.runnerFactory = runnerFactory;
	}

	@Override
	public PmProcessRunner newRunner(PmContext context, PmProcessDefinition definition,
			String instanceName) {
		// Passes a null owner module to the factory.
		return runnerFactory.newRunner(context, null, definition, instanceName);
	}

	@Override
	public PmProcessRunner newRunner(PmContext context, PmModule ownerModule,
			PmProcessDefinition definition, String instanceName) {
		return runnerFactory.newRunner(context, ownerModule, definition, instanceName);
	}

	@Override
	public PmProcessRunner rehydrateRunner(PmContext context, PmRunnerState state) {
		return runnerFactory.rehydrateRunner(context, state);
	}

	@Override
	public void moduleDeployed(PmContext context, PmModule module) {
		// A module must be deployed before runners of that module can register, since
		// registerRunner rejects undeployed modules.
		runnerManager.moduleDeployed(module);
	}

	@Override
	public void moduleUnDeployed(PmContext context, PmModule module) {
		// Cancels every runner registered under the module.
		runnerManager.moduleUndeployed(module);
	}
}
