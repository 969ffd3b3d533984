/*
 * Creates process runners in two ways: a fresh runner whose main instance is created and
 * registered at once, or a runner rebuilt from passivated state that re-registers itself with the
 * manager while it is constructed.
 */
package com.tibco.pvm.im.rt.imr.runner;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.imr.util.ImrHelper;
import com.tibco.pvm.runner.PmProcessRunner;
import com.tibco.pvm.runner.util.PmRunnerState;

public class ImrRunnerFactoryImpl implements ImrRunnerFactory {

	/**
	 * Both fields are set through setters and must be set before either factory method is used.
	 */
	private ImrHelper helper;
	private ImrRunnerManager runnerManager;

	@Override
	public PmProcessRunner newRunner(PmContext context, PmModule ownerModule,
			PmProcessDefinition definition, String name) {
		ImrProcessRunner runner = new ImrProcessRunner(context, runnerManager, helper);
		// This registers the runner, so it throws if the definition is not cached or the owner
		// module is not deployed.
		runner.createMainInstance(context, ownerModule, definition, name);
		return runner;
	}

	@Override
	public PmProcessRunner rehydrateRunner(PmContext context, PmRunnerState state) {
		final ImrRunnerState stateImpl;
        if (state instanceof ImrRunnerStateWrapper) {
            // A wrapper from passivate(PmContext) is unwrapped with the current context.
            stateImpl = ((ImrRunnerStateWrapper) state).getRunnerState(context);
        } else {
            // State from the context-free passivate() is a plain ImrRunnerState; any other type
            // fails this cast with ClassCastException.
            stateImpl = (ImrRunnerState) state;
		}
		return new ImrProcessRunner(context, runnerManager, helper, stateImpl);
	}

	public void setImrHelper(ImrHelper helper) {
		this.helper = helper;
	}

	public void setRunnerManager(ImrRunnerManager runnerManager) {
		this.runnerManager = runnerManager;
	}
}
