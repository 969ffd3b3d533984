/*
 * Runs the signal service's pending-signal pass as a periodic job tied to this system service's
 * lifecycle. Start wraps the pass in a block runner and registers it with the job scheduler under
 * a fixed job name at the configured interval. Each tick skips the pass when
 * IpmEngineUtil.okToPerformBgJob returns false, and otherwise asks the signal service to expire up
 * to the configured count. Stop cancels the job by the same name, and suspend and resume reuse
 * stop and start.
 */
package com.tibco.pvm.bpel.im.msg.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.im.msg.service.ImExtSignalServiceImpl;
import com.tibco.pvm.ext.signal.util.config.IpmExtMaintenanceSettings;
import com.tibco.pvm.infra.services.IpmJobScheduler;
import com.tibco.pvm.infra.system.engine.IpmEngineUtil;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;
import com.tibco.pvm.infra.util.block.IpmBlockRunnerManager;
import com.tibco.pvm.infra.util.block.IpmTxType;
import com.tibco.pvm.util.config.PmInterval;

/**
 * Service used to execute the background job of the signal service: expired pending signals go
 * to the registered callback. One service stop/start cancels or schedules the job.
 */
public class ImExtMaintenanceService extends IpmSystemServiceAbstract {

    private static final String SERVICE_NAME = "Signal Maintenance";

    /**
     * The same name is used both to schedule and to cancel, so it is how the scheduler knows the
     * job.
     */
    private static final String PENDING_SIG_JOB = "EXT-PendingSigProcessor";

    // job interval and signals per pass
    private final PmInterval pendingSignalInterval;
    private final int pendingSignalCount;

    private final IpmJobScheduler jobScheduler;
    private final ImExtSignalServiceImpl signalService;

    public ImExtMaintenanceService(IpmExtMaintenanceSettings settings, IpmJobScheduler jobScheduler,
            ImExtSignalServiceImpl signalService) {
        super(SERVICE_NAME);
        this.jobScheduler = jobScheduler;
        this.signalService = signalService;
        // Both settings are read once here, and every later start or resume reuses these values.
        pendingSignalInterval = settings.getPendingSignalProcessInterval();
        pendingSignalCount = settings.getPendingSignalProcessCount();
    }

    @Override
    protected void _start(PmContext pmContext) {
        Runnable pspRunnable = IpmBlockRunnerManager.newRunnable(pmContext, context -> {
            // Checked on every tick, not once at start, so a tick that is not allowed to run does
            // nothing and the next tick checks again.
            if (IpmEngineUtil.okToPerformBgJob(context)) {
                signalService.expirePendingSignals(pendingSignalCount);
            }
            return null;
        }, IpmTxType.NONE);
        jobScheduler.scheduleInterval(PENDING_SIG_JOB, pspRunnable, pendingSignalInterval);
    }

    @Override
    protected void _stop(PmContext pmContext) {
        jobScheduler.cancel(PENDING_SIG_JOB, false);
    }

    @Override
    protected void _suspend(PmContext pmContext) {
        _stop(pmContext);
    }

    @Override
    protected void _resume(PmContext pmContext) {
        _start(pmContext);
    }
}
