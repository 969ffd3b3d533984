/*
 * Builds four periodic maintenance jobs from configuration and registers them with a job scheduler
 * under fixed names: module cleanup, expired duplicate key cleanup, pending message expiry and
 * unclaimed message retry. Each job wraps one of this package's runnables in a block runner with
 * transaction type NONE. Starting schedules the jobs and stopping cancels them by name; suspend
 * and resume simply reuse stop and start. The same names let executeBackgroundJob run a single job
 * once, immediately, on the caller's thread.
 */
package com.tibco.pvm.bpel.im.db.msg.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.util.config.IpmBpelMaintenanceSettings;
import com.tibco.pvm.infra.services.IpmBackgroundJobRunner;
import com.tibco.pvm.infra.services.IpmJobScheduler;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;
import com.tibco.pvm.infra.util.block.IpmBlockRunnerManager;
import com.tibco.pvm.infra.util.block.IpmTxType;
import com.tibco.pvm.util.config.PmInterval;

/**
 *  
 * A system service that schedules background jobs for processing expired
 * and unclaimed messages, for purging expired duplicate keys and 
 * for purging deleted modules from the process engine.
 */
public class ImDbBpelMaintenanceService extends IpmSystemServiceAbstract implements IpmBackgroundJobRunner {

  /** The name of this service. */
  private static final String SERVICE_NAME = "BPEL Maintenance";
  /** The name of the module cleanup job */
  private static final String MODULE_CLEANUP_JOB = "BPEL-ModuleCleanup";
  /** The name of the duplicate key cleanup job */
  private static final String DUP_KEY_CLEANUP_JOB = "BPEL-DupKeyCleanup";
  /** The name of the pending message processor job */
  private static final String PENDING_MSG_JOB = "BPEL-PendingMsgProcessor";
  /** The name of the unclaimed message processor job */
  private static final String UNCLAIMED_MSG_JOB = "BPEL-UnclaimedMsgProcessor";

  private final PmInterval moduleCleanupInterval;
  private final PmInterval pendingMsgInterval;
  
  private final PmInterval unclaimedMsgInterval;
  private final PmInterval dupKeyCleanupInterval;
  /**
   * Upper bound on how many unclaimed messages one run of the unclaimed message job handles. It is
   * passed to every new processor built by _start or executeBackgroundJob.
   */
  private final int unclaimedMsgCount;
  /**
   * Read once in the constructor. It decides both whether _start schedules the unclaimed job and
   * whether _stop cancels it.
   */
  private boolean unclaimedMsgEnabled;
  private final IpmJobScheduler jobScheduler;
  /**
   * Every setting is read from the configuration here, once. Each later call to _start, including
   * through _resume, reuses these stored values.
   */
  public ImDbBpelMaintenanceService(IpmBpelMaintenanceSettings config,
                                IpmJobScheduler scheduler) {
    super(SERVICE_NAME);
    jobScheduler = scheduler;
    pendingMsgInterval = config.getPendingMessageProcessInterval();
    moduleCleanupInterval = config.getModuleCleanupInterval();

    unclaimedMsgEnabled = config.startUnclaimedMessageProcess();
    unclaimedMsgInterval = config.getUnclaimedMessageProcessInterval();
    unclaimedMsgCount = config.getUnclaimedMessageProcessCount();
    dupKeyCleanupInterval = config.getDupKeyCleanupInterval();

  }

  @Override
  protected void _start(PmContext ctx) {
    Runnable r = IpmBlockRunnerManager.newRunnable(ctx,
                                                   new ImDbBpelModuleCleanup(),
                                                   IpmTxType.NONE);
    jobScheduler.scheduleInterval(MODULE_CLEANUP_JOB,
                                  r, 
                                  moduleCleanupInterval);
    // A duplicate key cleanup interval whose time is zero or less leaves that job unscheduled. The
    // module cleanup and pending message jobs are scheduled on every start.
    if(dupKeyCleanupInterval.time>0) {
      r = IpmBlockRunnerManager.newRunnable(ctx,
                                            new ImDbBpelDupKeyCleanup(),
                                            IpmTxType.NONE);
      jobScheduler.scheduleInterval(DUP_KEY_CLEANUP_JOB, r, dupKeyCleanupInterval);
    }
    r = IpmBlockRunnerManager.newRunnable(ctx,
                                          new ImDbBpelPendingMsgProcessor(),
                                          IpmTxType.NONE);
    jobScheduler.scheduleInterval(PENDING_MSG_JOB,
                                  r, 
                                  pendingMsgInterval); 
                                  
    // The unclaimed job is only scheduled, and its settings only logged, when the configuration
    // enabled it.
    if(unclaimedMsgEnabled) {
      r = IpmBlockRunnerManager.newRunnable(ctx,
                                            new ImDbBpelUnclaimedMsgProcessor(unclaimedMsgCount),
                                            IpmTxType.NONE);
      jobScheduler.scheduleInterval(UNCLAIMED_MSG_JOB,
                                    r, 
                                    unclaimedMsgInterval);   
      LOG.debug(String.format("PVM: Setting - BPEL Unclaimed Pending Message Processor - "+
                              "[Num Msgs:%s, %s]",
                              unclaimedMsgCount, unclaimedMsgInterval));
    }                               
  }

  @Override
  protected void _stop(PmContext ctx) {
    jobScheduler.cancel(MODULE_CLEANUP_JOB, false);
    // This job is cancelled by name even when _start skipped scheduling it because of its
    // interval. The unclaimed job, by contrast, is only cancelled when enabled.
    jobScheduler.cancel(DUP_KEY_CLEANUP_JOB, false);
    jobScheduler.cancel(PENDING_MSG_JOB, false);
    if(unclaimedMsgEnabled) {
      jobScheduler.cancel(UNCLAIMED_MSG_JOB, false);
    }
  }

  @Override
  protected void _suspend(PmContext ctx) {
    // Suspend is a full stop of all jobs. Resume then builds fresh runnables and schedules them
    // again with the stored intervals.
    _stop(ctx);
  }

  @Override
  protected void _resume(PmContext ctx) {
    _start(ctx);
  }
  
  /* (non-Javadoc)
   * @see com.tibco.pvm.infra.services.IpmBackgroundJobRunner#executeBackgroundJob(com.tibco.pvm.api.session.PmContext, java.lang.String)
   */
  public void executeBackgroundJob(PmContext ctx, String jobId) {
    // Maps a job name to a fresh runnable of the same kind _start schedules. An unknown name
    // leaves this null and the call does nothing. Unlike _start, the duplicate key and unclaimed
    // jobs are built here regardless of their interval or enabled setting.
    Runnable runnable = null;
    if (PENDING_MSG_JOB.equals(jobId)) {
      runnable = IpmBlockRunnerManager.newRunnable(ctx,
                                          new ImDbBpelPendingMsgProcessor(),
                                          IpmTxType.NONE);
    } else if (MODULE_CLEANUP_JOB.equals(jobId)) {
      runnable = IpmBlockRunnerManager.newRunnable(ctx,
                                                   new ImDbBpelModuleCleanup(),
                                                   IpmTxType.NONE);
    } else if (DUP_KEY_CLEANUP_JOB.equals(jobId)) {
      runnable = IpmBlockRunnerManager.newRunnable(ctx,
                                            new ImDbBpelDupKeyCleanup(),
                                            IpmTxType.NONE);
    } else if (UNCLAIMED_MSG_JOB.equals(jobId)) {
      runnable = IpmBlockRunnerManager.newRunnable(ctx,
                                            new ImDbBpelUnclaimedMsgProcessor(unclaimedMsgCount),
                                            IpmTxType.NONE);
    }

    if (runnable != null) {
      // The job runs synchronously on the caller's thread. Any Throwable, errors included, is
      // logged with the job name and not rethrown.
      try {
        runnable.run();
      } catch (Throwable t) {
        LOG.error("Error executing background job ["+jobId+']', t);
      }
    }
  }
}
