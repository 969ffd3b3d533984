/*
 * Runs periodic deletion of stale rows for the group request queue, the engine request queue and
 * the engine event queue, and for the paging store only when it implements ImDbRequiresCleanup.
 * _start builds one CleanupRunnable per store and schedules it on the job scheduler, at an
 * interval read from the maintenance settings. It also records that runnable in cleanupJobs under
 * its job name. That map is the shared state: _stop cancels every name in it, and
 * executeBackgroundJob looks up a job by name and runs it on the calling thread. Each run checks
 * whether background work is allowed, calls cleanup(), and logs either the deleted count or the
 * error.
 */
package com.tibco.pvm.im.db.system.maintenance;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.system.queues.ImDbEngineEventQueue;
import com.tibco.pvm.im.db.system.queues.ImDbEngineRequestQueue;
import com.tibco.pvm.im.db.system.queues.ImDbGroupRequestQueue;
import com.tibco.pvm.im.services.paging.ImPagingStore;
import com.tibco.pvm.infra.services.IpmBackgroundJobRunner;
import com.tibco.pvm.infra.services.IpmJobScheduler;
import com.tibco.pvm.infra.services.settings.IpmMaintenanceSettings;
import com.tibco.pvm.infra.system.engine.IpmEngineUtil;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;
import com.tibco.pvm.util.config.PmInterval;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Periodically removes old entries from the following database stores:
 * <ul>
 *   <li>ImDbGroupRequestQueue</li>
 *   <li>ImDbEngineRequestQueue</li>
 *   <li>ImDbEngineEventQueue</li>
 *   <li>ImPagingStore, if it requires cleanup</li>
 * </ul>
 */
public class ImDbMaintenanceService extends IpmSystemServiceAbstract implements IpmBackgroundJobRunner {
	private final static String commonJobName = "DB Common Maintenance";
	private final static String groupRequestQueueJobName = "GroupRequestQueue Cleanup";
	private final static String engineRequestQueueJobName = "EngineRequestQueue Cleanup";
	private final static String engineEventQueueJobName = "EngineEventQueue Cleanup";
	private final static String processPagingJobName = "ProcessPaging Cleanup";
	
	private final IpmJobScheduler jobScheduler;
	
	private final ImDbGroupRequestQueue groupRequestQueue;
	private final ImDbEngineRequestQueue engineRequestQueue;
	private final ImDbEngineEventQueue engineEventQueue;
	private final ImPagingStore pagingStore;
	
	/**
	 * Maps each job name to its runnable and is filled only by scheduleCleanup, so it holds three
	 * or four entries after _start. _stop does not clear it; a later _start overwrites the same
	 * names.
	 */
	Map<String, Runnable> cleanupJobs;
	
	private final IpmMaintenanceSettings maintenanceSettings;
	
	public ImDbMaintenanceService(
			IpmMaintenanceSettings settings,
			IpmJobScheduler jobScheduler,
			ImDbGroupRequestQueue requestQueueDao,
			ImDbEngineEventQueue engineEventQueue,
			ImDbEngineRequestQueue engineRequestQueue,
			ImPagingStore pagingStore) {
		// Passes the common job name to the base class; each store's cleanup is scheduled
		// separately under its own name in _start.
		super(commonJobName);
		maintenanceSettings = settings;
		this.jobScheduler = jobScheduler;
		this.groupRequestQueue = requestQueueDao;
		this.engineRequestQueue = engineRequestQueue;
		this.engineEventQueue = engineEventQueue;
		this.pagingStore = pagingStore;
		
		cleanupJobs = new HashMap<String, Runnable>();
	}
	
	@Override
	protected void _start(PmContext context) {
		scheduleCleanup(context, groupRequestQueueJobName, groupRequestQueue, 
				"pvm.maintenance.groupRQCleanup.interval");
		scheduleCleanup(context, engineRequestQueueJobName, engineRequestQueue,
				"pvm.maintenance.engineRQCleanup.interval");
		scheduleCleanup(context, engineEventQueueJobName, engineEventQueue,
				"pvm.maintenance.engineEQCleanup.interval");
		// The paging store gets a cleanup job only if its concrete type implements
		// ImDbRequiresCleanup; otherwise nothing is scheduled or cancelled for it.
		if (pagingStore instanceof ImDbRequiresCleanup) {
			scheduleCleanup(context, processPagingJobName, (ImDbRequiresCleanup) pagingStore,
					"pvm.maintenance.processPagingCleanup.interval");
		}
	}
	
	@Override
	protected void _stop(PmContext context) {
		for (String jobName : cleanupJobs.keySet()) {
			// Cancels by the same names used when scheduling, which is why scheduleCleanup records
			// every job it schedules.
			jobScheduler.cancel(jobName, false);
		}
	}
	
	@Override
	protected void _suspend(PmContext context) {
	}
	
	@Override
	protected void _resume(PmContext context) {
	}
	
	private void scheduleCleanup(PmContext context, String jobName, ImDbRequiresCleanup requiresCleanup, String intervalProperty) {
		Runnable cleanupRunnable = new CleanupRunnable(context, jobName, requiresCleanup);
		// The property key selects the interval, e.g. pvm.maintenance.engineEQCleanup.interval for
		// the engine event queue job.
		PmInterval interval = maintenanceSettings.getIntervalValue(intervalProperty);
		jobScheduler.scheduleInterval(jobName, cleanupRunnable, interval);
		// Registering the job after scheduling lets _stop cancel it and lets executeBackgroundJob
		// run it on demand.
		cleanupJobs.put(jobName, cleanupRunnable);
		LOG.debug(String.format("PVM: Setting - %s - Interval: %s", jobName, interval));
	}
	
	public void executeBackgroundJob(PmContext context, String jobName) {
		Runnable cleanupJob = cleanupJobs.get(jobName);
		// An unknown or not yet scheduled name is ignored. A known job runs on the caller's
		// thread, with the same engine check and error handling as a scheduled run.
		if (cleanupJob != null) {
			cleanupJob.run();
		}
	}
	
	private static class CleanupRunnable implements Runnable {
		private final PmContext context;
		private final String jobName;
		private final ImDbRequiresCleanup requiresCleanup;
		
		CleanupRunnable(PmContext context, String name, ImDbRequiresCleanup requiresCleanup) {
			this.context = context;
			this.jobName = name;
			this.requiresCleanup = requiresCleanup;
		}
		
		@Override
		public void run() {
			Logger logger = context.getSysContext().getLogger();
			try {
				// Skips the run quietly when the engine says background jobs should not run now;
				// nothing is logged in that case.
				if (!IpmEngineUtil.okToPerformBgJob(context)) {
					return;
				}
				
				logger.debug(jobName + ": Starting");
				int totalDeleted = requiresCleanup.cleanup();
				logger.debug(String.format("%s: Complete - Deleted %s items", jobName, totalDeleted));
			}
			catch (Throwable th) {
				logger.error("Error performing cleanup ["+jobName+']', th);
			}
		}
	}
}
