package com.tibco.pvm.im.rt.imr.runner;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.runner.util.PmRunnerException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Component for registering and retrieving active runners.
 */
public class ImrRunnerManager {

	/**
	 * Runners are keyed by module primary id and then by main instance primary id. A module's
	 * inner map exists only while the module is deployed.
	 */
	private final Map<Long, Map<Long, ImrProcessRunner>> runnersByModule = new HashMap<Long, Map<Long, ImrProcessRunner>>();
	private final Map<Long, Long> deployedModules = new HashMap<Long, Long>();

	private final Lock readLock;
	private final Lock writeLock;

	ImrRunnerManager() {
		ReadWriteLock lock = new ReentrantReadWriteLock();
		readLock = lock.readLock();
		writeLock = lock.writeLock();
	}

	public void moduleDeployed(PmModule module) {
		if (module == null) {
			throw new NullPointerException("Module cannot be null");
		}
		writeLock.lock();
		try {
			Long id = module.getId().getPrimaryId();
			deployedModules.put(id, id);
			// A redeploy keeps the existing inner map, so runners registered before it stay reachable.
			if (!runnersByModule.containsKey(id)) {
				runnersByModule.put(id, new HashMap<Long, ImrProcessRunner>());
			}
		}
		finally {
			writeLock.unlock();
		}
	}
	
	private boolean isDeployed(long moduleId) {
		readLock.lock();
		try {
			return deployedModules.containsKey(moduleId);	
		}
		finally {
			readLock.unlock();
		}
	}

	public void moduleUndeployed(PmModule module) {
		Map<Long, ImrProcessRunner> runners = null;
		if (module == null) {
			throw new NullPointerException("Module cannot be null");
		}
		// ensure that this module is not longer in deployed modules and get all active runners
		// so that they can be cancelled outside of the write lock
		writeLock.lock();
		try {
			Long id = module.getId().getPrimaryId();
			deployedModules.remove(id);
			runners = runnersByModule.remove(id);
		}
		finally {
			writeLock.unlock();
		}
		
		if (runners != null) {
			for (ImrProcessRunner runner : runners.values()) {
				runner.cancel();
			}
		}
	}
	
	/**
	 * Throws PmRunnerException when the module is not deployed. The map access below is
	 * guarded by the write lock.
	 */
	public void registerRunner(PmContext context, ImrProcessRunner runner) {
		PmModule module = runner.getMainInstance().getModule(context);
		long id = module.getId().getPrimaryId();

		writeLock.lock();
		try {
			if (!isDeployed(id)) {
				throw new PmRunnerException(105001, new Object[] {
						module.getName(context), 
				}, null);
			}
			
			Map<Long, ImrProcessRunner> runners = runnersByModule.get(id);
			runners.put(runner.getMainInstance().getId().getPrimaryId(), runner);
		}
		finally {
			writeLock.unlock();
		}
	}
	
	public void unRegisterRunner(ImrProcessRunner runner) {
		// If the module was undeployed in the meantime, runners is null here.
		writeLock.lock();
		try {
			Map<Long, ImrProcessRunner> runners = runnersByModule.get(runner.getModuleId());
			if (runners != null) {
				runners.remove(runner.getMainInstance().getId().getPrimaryId());
			}
		}
		finally {
			writeLock.unlock();
		}
	}
}
