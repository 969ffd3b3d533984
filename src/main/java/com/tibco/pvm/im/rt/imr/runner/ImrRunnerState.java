/*
 * Serializable state of one runner: its main instance, every process it created, the runner
 * context, and whether finalize has run. passivate hands this state out, and the rehydrating
 * runner constructor calls attachRunner to put its processes back into the registry.
 */
package com.tibco.pvm.im.rt.imr.runner;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.runner.PmProcessRunner;
import com.tibco.pvm.runner.util.PmRunnerContext;
import com.tibco.pvm.runner.util.PmRunnerState;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImrRunnerState implements PmRunnerState {
	private static final long serialVersionUID = 1L;

	ImrInstProcess mainInstance;
	/**
	 * Includes the main instance. Java serialization writes a shared object once, so after
	 * reading, mainInstance and its list entry are the same object, which passivate's identity
	 * comparison relies on.
	 */
	List<ImrInstProcess> processes = new ArrayList<ImrInstProcess>();
	PmRunnerContext runnerContext;
	boolean finalized;
	
	ImrRunnerState(PmProcessRunner runner) {
		this.runnerContext = new ImrRunnerContext(runner);
	}

	void attachRunner(PmContext context, ImrProcessRunner runner) {
		((ImrRunnerContext)runnerContext).setRunner(runner);
		for (ImrInstProcess process : processes) {
			runner.getProcessRegistry().registerProcess(process);
			process.finalizeDeserialization(context, runner.getHelper(), runner);
		}
	}

	void prepareForSerialization(PmContext context) {
		for (ImrInstProcess process : processes) {
			process.prepForSerialization(context);			
		}
	}
	
	/**
	 * readObject reads the fields back in exactly this order; changing one method without the
	 * other breaks the stream.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException,
			ClassNotFoundException {
		out.writeObject(mainInstance);
		out.writeObject(processes);
		out.writeObject(runnerContext);
		out.writeBoolean(finalized);
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		mainInstance = (ImrInstProcess) in.readObject();
		processes = (List<ImrInstProcess>) in.readObject();
		runnerContext = (PmRunnerContext) in.readObject();
		finalized = in.readBoolean();
	}
}
