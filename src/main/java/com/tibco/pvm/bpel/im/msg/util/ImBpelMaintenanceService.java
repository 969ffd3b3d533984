/*
 * Runs the two BPEL maintenance background jobs, module cleanup and pending-message expiry. _start
 * schedules each job under a fixed name on the injected scheduler, using intervals read from
 * settings in the constructor. _stop cancels both by the same names, and suspend and resume reuse
 * stop and start. executeBackgroundJob runs one named job at once in the caller's thread and logs
 * any failure instead of throwing it. Every job is wrapped by IpmBlockRunnerManager with
 * IpmTxType.NONE.
 */
package com.tibco.pvm.bpel.im.msg.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.util.config.IpmBpelMaintenanceSettings;
import com.tibco.pvm.infra.services.IpmBackgroundJobRunner;
import com.tibco.pvm.infra.services.IpmJobScheduler;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;
import com.tibco.pvm.infra.util.block.IpmBlockRunnerManager;
import com.tibco.pvm.infra.util.block.IpmTxType;
import com.tibco.pvm.util.config.PmInterval;

/**
 * Service used to execute background jobs for BPEL Maintenance. One
 * service stop/start cancels or schedules all of its jobs.
 */
public class ImBpelMaintenanceService extends IpmSystemServiceAbstract implements IpmBackgroundJobRunner {

    private static final String SERVICE_NAME = "BPEL Maintenance";

    /**
     * These names are the keys for scheduling, cancelling and executeBackgroundJob, so all three
     * uses must agree.
     */
    private static final String MODULE_CLEANUP_JOB = "BPEL-ModuleCleanup";
    private static final String PENDING_MSG_JOB = "BPEL-PendingMsgProcessor";

    // job intervals
    private PmInterval moduleCleanupInterval;
    private PmInterval pendingMessageInterval;

    // scheduler interface
    private final IpmJobScheduler jobScheduler;

    /**
     * Constructor.
     *
     * @param settings      configuration settings
     * @param jobScheduler  job scheduler
     */
    public ImBpelMaintenanceService(IpmBpelMaintenanceSettings settings, IpmJobScheduler jobScheduler) {
        super(SERVICE_NAME);
        this.jobScheduler = jobScheduler;

        // store the job timer intervals
        pendingMessageInterval = settings.getPendingMessageProcessInterval();
        // Both intervals are captured once here and reused on every _start, including each resume.
        moduleCleanupInterval = settings.getModuleCleanupInterval();
    }

    @Override
    protected void _start(PmContext pmContext) {

        // schedule jobs.
        Runnable mcRunnable = IpmBlockRunnerManager.newRunnable(pmContext, new ImBpelModuleCleanup(), IpmTxType.NONE);
        jobScheduler.scheduleInterval(MODULE_CLEANUP_JOB, mcRunnable, moduleCleanupInterval);
        Runnable pmpRunnable = IpmBlockRunnerManager
                .newRunnable(pmContext, new ImBpelPendingMsgProcessor(), IpmTxType.NONE);
        jobScheduler.scheduleInterval(PENDING_MSG_JOB, pmpRunnable, pendingMessageInterval);
    }

    @Override
    protected void _stop(PmContext pmContext) {

        // Cancels by the names used in _start; the false flag is passed to the scheduler
        // unchanged.
        jobScheduler.cancel(MODULE_CLEANUP_JOB, false);
        jobScheduler.cancel(PENDING_MSG_JOB, false);
    }

    @Override
    protected void _suspend(PmContext pmContext) {
        _stop(pmContext);
    }

    @Override
    protected void _resume(PmContext pmContext) {
        _start(pmContext);
    }

    @Override
    public void executeBackgroundJob(PmContext pmContext, String jobName) {
        // An unknown job name leaves runObj null, so nothing runs and nothing is logged.
        Runnable runObj = null;
        if (PENDING_MSG_JOB.equals(jobName)) {
            runObj = IpmBlockRunnerManager.newRunnable(pmContext, new ImBpelPendingMsgProcessor(), IpmTxType.NONE);
        } else if (MODULE_CLEANUP_JOB.equals(jobName)) {
            runObj = IpmBlockRunnerManager.newRunnable(pmContext, new ImBpelModuleCleanup(), IpmTxType.NONE);
        }

        if (runObj != null) {
            try {
                runObj.run();
            } catch (Throwable ex) {
                LOG.error(new StringBuilder("Error executing background job [").append(jobName).append(']').toString(),
                        ex);
            }
        }
    }
}
