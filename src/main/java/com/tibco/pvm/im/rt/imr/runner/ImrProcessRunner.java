/*
 * Runs one main process instance, and the child instances it spawns, on the calling thread,
 * keeping them all in a shared ImrRunnerState. Each process's work object reports new work through
 * workScheduled, which queues that process. run drains the queue one process at a time, executing
 * work items until the main instance reaches a final status (500 and up), a halt is requested, or
 * nothing is queued or still live. Status moves between STOPPED, RUNNING, CANCELLED and PASSIVATED
 * under stateLock. passivate detaches the state for serialization, and the rehydrating constructor
 * reattaches it.
 */
package com.tibco.pvm.im.rt.imr.runner;

import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.behavior.PmProcessBehavior;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.im.rt.imr.impl.ImrInstProcessImpl;
import com.tibco.pvm.im.rt.imr.util.ImrHelper;
import com.tibco.pvm.im.rt.imr.util.ImrProcessInstanceCreator;
import com.tibco.pvm.im.rt.imr.util.ImrProcessManager;
import com.tibco.pvm.im.rt.imr.util.work.ImrProcessWork;
import com.tibco.pvm.im.rt.imr.util.work.ImrWorkListener;
import com.tibco.pvm.im.shared.util.ImProcessRegistry;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.support.work.WorkItem;
import com.tibco.pvm.runner.PmProcessRunner;
import com.tibco.pvm.runner.util.PmRunnerContext;
import com.tibco.pvm.runner.util.PmRunnerState;
import com.tibco.pvm.system.util.exceptions.PmSystemException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * ProcessRunner implementation for In-memory ObjectManager based implementation.
 */
public class ImrProcessRunner implements ImrProcessInstanceCreator, ImrProcessManager,
		ImrWorkListener, PmProcessRunner {

	private static final long DEFAULT_VERSION = 1L;

	private final ImrRunnerState runnerState;
	private final ImrHelper helper;
	private final ImrRunnerManager runnerManager;

	private final PmContext context;
	private final Logger logger;
	/**
	 * Primary id of the main instance's module, cached so the runner manager can find this
	 * runner's module map when it unregisters the runner.
	 */
	private long moduleId;
	/**
	 * Set by cancel and never cleared. run uses it to end in CANCELLED instead of STOPPED, and
	 * runProcess skips post-processing while it is set.
	 */
	private boolean cancelled;
	/**
	 * Process whose work ran most recently. run and runProcess update it, and the rehydrating
	 * constructor starts it at the main instance.
	 */
	private ImrInstProcess activeInstance;

	/**
	 * The main instance is not set here, so the runner gets no module id and is not registered
	 * until assignMainInstance runs through createMainInstance.
	 */
	ImrProcessRunner(PmContext context, ImrRunnerManager runnerManager, ImrHelper helper) {
		this.runnerManager = runnerManager;
		this.helper = helper;
		runnerState = new ImrRunnerState(this);
		this.context = context;
		this.logger = context.getSysContext().getLogger();
	}

	ImrProcessRunner(PmContext context, ImrRunnerManager runnerManager, ImrHelper helper,
			ImrRunnerState state) {
		this.logger = context.getSysContext().getLogger();
		this.context = context;
		this.runnerManager = runnerManager;
		this.helper = helper;
		runnerState = state;
		// attachRunner runs first so every restored process is back in the registry and bound to
		// this runner before the module is looked up. registerRunner then throws PmRunnerException
		// if that module is not deployed.
		runnerState.attachRunner(context, this);
		initModuleId(context);
		runnerManager.registerRunner(context, this);
		this.activeInstance = this.runnerState.mainInstance;

	}

	void assignMainInstance(PmContext context, ImrInstProcess instance) {
		// A runner owns exactly one main instance; a second assignment fails with AssertionError
		// rather than replacing it.
		if (runnerState.mainInstance != null) {
			throw new AssertionError("Runner already assigned to process");
		}
		runnerState.mainInstance = instance;
		initModuleId(context);
		runnerManager.registerRunner(context, this);
	}

	private void initModuleId(PmContext context) {
		// Requires mainInstance to be set; both callers assign or restore it first.
		this.moduleId = runnerState.mainInstance.getModule(context).getId().getPrimaryId();
	}

	// not part of interface
	long getModuleId() {
		return this.moduleId;
	}

	@Override
	public PmProcessInstance getMainInstance() {
		return runnerState.mainInstance;
	}
	
	@Override
	public PmProcessInstance getActiveInstance() {
		return activeInstance;
	}

	@Override
	public PmRunnerContext getRunnerContext() {
		return runnerState.runnerContext;
	}

	/**
	 * Only a STOPPED runner can be passivated; RUNNING and CANCELLED throw. Every process leaves
	 * the registry, and processes at status 500 or more are dropped, except the main instance. The
	 * runner then leaves the manager outside the state lock, and the same state object is
	 * returned.
	 */
	@Override
	public PmRunnerState passivate() {
		// Dropped processes are collected first and removed after the loop, since removing them
		// from runnerState.processes during iteration would throw ConcurrentModificationException.
		ArrayList<ImrInstProcess> toRemove = new ArrayList<ImrInstProcess>();
		synchronized (stateLock) {
			if (status == Status.RUNNING) {
				throw new IllegalStateException("Cannot passivate running ProcessRunner");
			}
			else if (status == Status.CANCELLED) {
				throw new IllegalStateException("Cannot passivate cancelled ProcessRunner");
			}
			for (ImrInstProcess process : runnerState.processes) {
				this.getProcessRegistry().unRegisterProcess(process);
				// drop instances in a final state, except the main instance
				if (process != runnerState.mainInstance && process.getLifeCycleStatus(helper.getContext()) >= 500) {
					toRemove.add(process);
				}
			}
			runnerState.processes.removeAll(toRemove);
			status = Status.PASSIVATED;
		}
		runnerManager.unRegisterRunner(this);
		return runnerState;
	}

    @Override
    public PmRunnerState passivate(PmContext context1) {
        List<ImrInstProcess> toRemove = new ArrayList<ImrInstProcess>();
        synchronized (stateLock) {
            if (status == Status.RUNNING) {
                throw new IllegalStateException("Cannot passivate running ProcessRunner");
            } else if (status == Status.CANCELLED) {
                throw new IllegalStateException("Cannot passivate cancelled ProcessRunner");
            }
            // Processes are prepared for serialization before they are unregistered and trimmed.
            // Unlike the no-argument form, this one returns a wrapper bound to context1.
            runnerState.prepareForSerialization(context1);
            for (ImrInstProcess process : runnerState.processes) {
                this.getProcessRegistry().unRegisterProcess(process);
                // drop instances in a final state, except the main instance
                if (process != runnerState.mainInstance && process.getLifeCycleStatus(context1) >= 500) {
                    toRemove.add(process);
                }
            }
            runnerState.processes.removeAll(toRemove);
            status = Status.PASSIVATED;
        }
        runnerManager.unRegisterRunner(this);
        return new ImrRunnerStateWrapper(context1, runnerState);
    }
	
	/**
	 * While running, cancel only requests a halt, and run sets CANCELLED when its loop exits.
	 * Otherwise status becomes CANCELLED at once, which blocks later run and passivate calls. All
	 * processes are unregistered either way.
	 */
	public void cancel() {
		synchronized (stateLock) {
			cancelled = true;
			if (status == Status.RUNNING) {
				haltRunner();
			}
			else {
				status = Status.CANCELLED;
			}
			for (ImrInstProcess process : runnerState.processes) {
				this.getProcessRegistry().unRegisterProcess(process);
			}
		}
	}

	/**
	 * Starts STOPPED; the shown code changes it only inside stateLock.
	 */
	private Status status = Status.STOPPED;

	private final ReentrantLock lock = new ReentrantLock(true);
	private final Condition stateCondition = lock.newCondition();
	/**
	 * Guards status transitions. The run loop itself runs outside this monitor, so cancel and
	 * passivate can take the monitor while run is working.
	 */
	private final Object stateLock = new Object();

	/**
	 * Volatile because haltRunner can be called from another thread, through the runner context or
	 * cancel, while the loops in run read it.
	 */
	private volatile boolean haltRequested;

	/**
	 * Checked after each process step. When it returns true, that process is not put back into
	 * activeProcesses.
	 */
	private StopCondition stopCondition;

	@Override
	public void setCondition(StopCondition condition) {
		this.stopCondition = condition;
	}

	@Override
	public StopCondition getCondition() {
		return stopCondition;
	}

	/**
	 * Allowed once, and only after the main instance reaches status 500 or more. An exception from
	 * the behavior's finalize goes to handleUncaughtException, and finalized is set once that
	 * returns.
	 */
	@Override
	public void finalize(PmContext context) {
		if (runnerState.finalized) {
			throw new IllegalStateException("Process has already been finalized");
		}
		int status = runnerState.mainInstance.getLifeCycleStatus(context);
		if (status < 500) {
			throw new IllegalStateException(
					"Only a process that is in a final state can be finalized");
		}
		PmProcessBehavior behavior = (PmProcessBehavior) runnerState.mainInstance
				.getObjectType(context).getBehavior();
		if (logger.isTraceEnabled()) {
			logger.trace("Finalizing Process: " + runnerState.mainInstance.getId());
		}
		try {
			behavior.finalize(context, runnerState.mainInstance);
		}
		catch (Exception unhandledException) {
			if (logger.isTraceEnabled()) {
				logger.trace("Error finalizing Process", unhandledException);
			}
			behavior.handleUncaughtException(context, runnerState.mainInstance,
					runnerState.mainInstance, null, unhandledException);
		}
		runnerState.finalized = true;
	}

	public void haltRunner() {
		haltRequested = true;
	}

	@Override
	public void run(PmContext context) {
		synchronized (stateLock) {
			if (status == Status.PASSIVATED) {
				throw new IllegalStateException("Cannot run passivated ProcessRunner");
			}
			else if (status == Status.RUNNING) {
				return;
			}
			else if (status == Status.CANCELLED) {
				throw new IllegalStateException("Cannot run cancelled ProcessRunner");
			}
			status = Status.RUNNING;
		}
		// When the main instance reports status 0, nothing is scheduled. It becomes the active
		// instance and the runner returns to STOPPED, or to CANCELLED if cancel ran in the
		// meantime.
		if (runnerState.mainInstance.getLifeCycleStatus(context) == 0) {
			this.activeInstance = runnerState.mainInstance;
			synchronized (stateLock) {
				status = cancelled ? Status.CANCELLED : Status.STOPPED;
			}
			return;
		}
		// Every known process starts both queued and live, so each gets at least one step. For
		// example, main A and child B give the queue [A, B], and the loop runs A, then B.
		activeProcesses.addAll(runnerState.processes);
		scheduledProcesses.addAll(runnerState.processes);
		for (ImrInstProcess process : runnerState.processes) {
			ImrProcessWork work = process.getProcessWork();
			// listen for work scheduled on every known process while running
			work.setWorkListener(this);
		}
		try {
			runLoop(context);
		}
		catch (InterruptedException e) {
			// The interrupt flag is restored so the caller can still see it; status is then reset
			// as on a normal exit.
			Thread.currentThread().interrupt();
		}

		// Cleared so a halt requested during this run does not stop the next one.
		haltRequested = false;
		synchronized (stateLock) {
			if (cancelled) {
				status = Status.CANCELLED;
			}
			else {
				status = Status.STOPPED;
			}
		}
	}

	/**
	 * Runs one step of a process. It pulls work items with a 1 ms wait until the work says to stop
	 * or a halt is requested, and runs each item's before, execute and after hooks. It then clears
	 * the scheduled flag and decides whether the process stays live.
	 */
	private void runProcess(PmContext context, ImrInstProcess process) {
		this.activeInstance = process;
		ImrProcessWork work = process.getProcessWork();
		try {
			while (work.continueProcessing(context) && !haltRequested) {
				WorkItem wi = work.getWorkItem(1, TimeUnit.MILLISECONDS);
				if (wi != null) {
					wi.beforeExecute(context);
					Object result = wi.execute(context);
					wi.afterExecute(context, result);
				}
			}

			if (!cancelled) {
				// only if not explicitly cancelled
				work.doWorkPostProcessing(context);
			}
			work.setIsScheduled(false);
			afterProcessStep(context, process);
		}
		catch (Exception throwable) {
			logError(logger, "Engine:UnhandledException:Marking process failed. ", throwable);
			try {
				work.markFailed(context);
			}
			catch (Throwable errorWhileHandlingThrowable) {
				logError(logger, "Error marking the process as failed: ", errorWhileHandlingThrowable);
			}
		}
	}

	@Override
	public PmProcessRunner.Status getStatus() {
		return status;
	}

	/**
	 * Processes that are live but not queued. While this list is non-empty, runLoop keeps polling
	 * for them to schedule work.
	 */
	List<ImrInstProcess> activeProcesses = new ArrayList<ImrInstProcess>();

	private void afterProcessStep(PmContext context, ImrInstProcess process)
			throws InterruptedException {
		// A process stays live only if no halt is requested, its status is below 500, and the stop
		// condition, if any, does not fire. Halted or final processes also lose the listener,
		// while a stop-condition exit leaves it attached.
		if (!haltRequested && process.getLifeCycleStatus(context) < 500) {
			if (stopCondition == null || !stopCondition.stop(runnerState.runnerContext)) {
				activeProcesses.add(process);
			}
		}
		else {
			ImrProcessWork work = process.getProcessWork();
			work.setWorkListener(null);
		}
	}

	private void runLoop(PmContext context) throws InterruptedException {
		// Ends on a halt, when the main instance reaches status 500 or more, or when nothing is
		// queued or live. The 100 ms poll repeats these checks even while no work arrives.
		while (!haltRequested && (!activeProcesses.isEmpty() || !scheduledProcesses.isEmpty())
				&& runnerState.mainInstance.getLifeCycleStatus(context) < 500) {
			ImrInstProcess process = scheduledProcesses.poll(100, TimeUnit.MILLISECONDS);
			if (process != null) {
				// Removed from the live set while it runs; afterProcessStep adds it back if it
				// should keep running.
				activeProcesses.remove(process);
				runProcess(context, process);
			}
		}
		// unregister from work listener
		for (ImrInstProcess process : runnerState.processes) {
			ImrProcessWork work = process.getProcessWork();
			work.setWorkListener(null);
		}
		// Both collections are emptied so the next run rebuilds them from runnerState.processes.
		activeProcesses.clear();
		scheduledProcesses.clear();
	}

	/**
	 * Any Throwable from the logger is swallowed, so error handling in runProcess cannot itself
	 * throw.
	 */
	private static void logError(Logger logger, String msg, Throwable throwable) {
		try {
			logger.error(msg, throwable);
		}
		catch (Throwable t) {
		}
	}

	/**
	 * Filled by workScheduled and drained by runLoop. It is unbounded, so put does not block.
	 */
	BlockingQueue<ImrInstProcess> scheduledProcesses = new LinkedBlockingQueue<ImrInstProcess>();

	@Override
	public void workScheduled(ImrInstProcess process) {
		// A process already waiting in the queue is not queued again; its next step handles all of
		// its pending items.
		if (!scheduledProcesses.contains(process)) {
			try {
				scheduledProcesses.put(process);
			}
			catch (InterruptedException e) {
			}
		}
	}

	@Override
	public ImrProcessInstanceCreator getProcessInstanceCreator() {
		return this;
	}

	@Override
	public ImProcessRegistry<ImrInstProcess> getProcessRegistry() {
		return helper.getProcessRegistry();
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	/**
	 * Creates the instance and makes it this runner's main instance, which also registers the
	 * runner with the manager.
	 */
	public PmProcessInstance createMainInstance(PmContext context, PmModule ownerModule,
			PmProcessDefinition definition, String instanceName) {
		ImrInstProcessImpl instance = createProcess(context, ownerModule, definition, instanceName);
		assignMainInstance(context, instance);
		return instance;
	}

	/**
	 * Create a new process instance and add to activeProcesses.
	 */
	@Override
	public PmProcessInstance createInstance(PmContext context, PmModule ownerModule,
			PmProcessDefinition definition, String instanceName) {
		ImrInstProcessImpl instance;
		instance = createProcess(context, ownerModule, definition, instanceName);
		// Marked live and given this listener so a running loop waits for its work; the child
		// variant below does the same.
		activeProcesses.add(instance);
		ImrProcessWork work = instance.getProcessWork();
		work.setWorkListener(this);
		// caller is responsible for initializing/scheduling work
		return instance;
	}

	/**
	 * Add a new process instance and add to activeProcesses. This method is used to create child processes.
	 */
	@Override
	public ImrInstProcess createInstance(PmContext context, PmModule ownerModule,
			PmProcessDefinition definition, ImrInstProcess parentProcess, ImrInstTask spawner,
			String instanceName, boolean isInline) {
		ImrInstProcessImpl instance;
		instance = createChildProcess(context, ownerModule, definition, parentProcess, spawner,
				instanceName);
		activeProcesses.add(instance);
		ImrProcessWork work = instance.getProcessWork();
		work.setWorkListener(this);
		// caller is responsible for initializing/scheduling work
		return instance;
	}

	/**
	 * Builds a child instance tied to parentProcess and spawnTask from the cached compiled
	 * definition. A definition missing from the cache raises PmSystemException carrying the
	 * definition name. The new instance gets a fresh registry id and joins the registry and the
	 * runner state.
	 */
	private ImrInstProcessImpl createChildProcess(PmContext context, PmModule ownerModule,
			PmProcessDefinition definition, ImrInstProcess parentProcess, ImrInstTask spawnTask,
			String instanceName) {
		PmId id = definition.getId();
		IpmCompiledProcess cachedDef = helper.getDefCache().getDefinition(id.getPrimaryId());
        if (cachedDef == null) {
            throw new PmSystemException(100302,
                    new Object[] { definition.getName(context) }, null);
        }
		long processId = getProcessRegistry().generateId();
		ImrInstProcessImpl instance;
		instance = new ImrInstProcessImpl(context, ownerModule, cachedDef, parentProcess, spawnTask,
				processId, false);
		instance.setName(context, instanceName);
		ImProcessRegistry<ImrInstProcess> registry = getProcessRegistry();
		registry.registerProcess(instance);
		runnerState.processes.add(instance);
		return instance;
	}

	private ImrInstProcessImpl createProcess(PmContext context, PmModule ownerModule,
			PmProcessDefinition definition, String instanceName) {
		PmId id = definition.getId();
		IpmCompiledProcess cachedDef = helper.getDefCache().getDefinition(id.getPrimaryId());
        if (cachedDef == null) {
            throw new PmSystemException(100302,
                    new Object[] { definition.getName(context) }, null);
        }

		// A null ownerModule gives a module id of -1.
		long rtModuleId = (ownerModule == null) ? -1L : ownerModule.getId().getPrimaryId();
		// Unlike child instances, these receive the helper and this runner.
		ImrInstProcessImpl instance = new ImrInstProcessImpl(context, cachedDef, rtModuleId,
				getProcessRegistry().generateId(), helper, this);
		instance.setName(context, instanceName);
		getProcessRegistry().registerProcess(instance);
		runnerState.processes.add(instance);
		return instance;
	}

	ImrHelper getHelper() {
		return helper;
	}
}
