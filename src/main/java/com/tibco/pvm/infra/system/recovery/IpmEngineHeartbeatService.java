/*
 * Keeps the local engine's heartbeat in the backend store current, and suspends or resumes the
 * engine depending on whether the store can be reached. _start creates a timer that runs
 * HeartbeatUpdater every heartbeatIntervalMillis through a runnable built by
 * IpmBlockRunnerManager, and _stop cancels that timer. While the engine holds a group id, the
 * updater writes last activity, retries once and schedules SUSPEND if the write keeps failing.
 * Without an id it only probes the store. Whenever the step succeeds, a suspended engine is sent
 * RESUME.
 */
package com.tibco.pvm.infra.system.recovery;

import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.engine.IpmLocalEngine;
import com.tibco.pvm.infra.services.settings.IpmRecoverySettings;
import com.tibco.pvm.infra.system.engine.IpmEngineStore;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;
import com.tibco.pvm.infra.util.IpmThreadFactoryFactory;
import com.tibco.pvm.infra.util.block.IpmBlockRunnerManager;
import com.tibco.pvm.infra.util.block.IpmRunnable;

import java.util.Timer;
import java.util.TimerTask;

public class IpmEngineHeartbeatService extends IpmSystemServiceAbstract
{

    private final static String serviceName2 = "Engine Heartbeat Monitor";
    private final static String serviceDescription = "Service for updating engine heartbeat in the backend store";

    private final IpmEngineStore engineStore;
    private final IpmLocalEngine localEngine;
    private Timer timer;
    private long heartbeatIntervalMillis;

    public IpmEngineHeartbeatService(IpmRecoverySettings recoverySettings, IpmLocalEngine localEngine, IpmEngineStore engineStore)
    {
        super(serviceName2, serviceDescription);
        this.localEngine = localEngine;
        this.engineStore = engineStore;
        // The setting is in seconds; the long literal makes the product a long, so 5 becomes 5000
        // ms.
        this.heartbeatIntervalMillis = recoverySettings.getHearbeatInterval() * 1000l;
    }

    @Override
    protected void _start(PmContext context)
    {
        timer = IpmThreadFactoryFactory.newTimer(context, serviceName2);
        final Runnable runnable = IpmBlockRunnerManager.newRunnable(context, new HeartbeatUpdater());
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                runnable.run();
            }
        };
        // The first run waits one full interval, and later runs follow with that fixed delay, e.g.
        // 5000 ms between heartbeats.
        timer.schedule(task, heartbeatIntervalMillis, heartbeatIntervalMillis);
    }

    @Override
    protected void _stop(PmContext context)
    {
        // Relies on _start having created the timer; cancel drops the pending heartbeat task.
        timer.cancel();
        timer = null;
    }

    /**
     * Suspend and resume leave the timer running, which lets the updater resume a suspended engine
     * once the store answers again.
     */
    @Override
    protected void _suspend(PmContext context)
    {
    }

    @Override
    protected void _resume(PmContext context)
    {
    }

    private class HeartbeatUpdater implements IpmRunnable<Void>
    {
        @Override
        public Void run(PmContext context)
        {
            return updateHeartbeat(context);
        }

        public Void updateHeartbeat(PmContext context)
        {
            // Set only on the heartbeat path, so the outer catch suspends the engine for a failed
            // write but only logs a failed store probe.
            boolean updatingHeartbeat = false;
            try
            {
                boolean shouldContinue = true;
                boolean dbAvailable = false;
                int engineId = localEngine.getId();
                if (engineId != -1) // then we know we are active in the group
                {
                    updatingHeartbeat = true;
                    long timestamp = System.currentTimeMillis();
                    try
                    {
                        engineStore.updateLastActivity(engineId);
                    } catch (Throwable throwable)
                    {
                        long currentTime = System.currentTimeMillis();
                        long elapse = currentTime - timestamp;
                        // Example: with a 5000 ms interval, a failure after 3000 ms retries once,
                        // while a failure after 12000 ms schedules SUSPEND instead. A retry that
                        // throws reaches the outer catch, which also suspends.
                        if (elapse < 2 * heartbeatIntervalMillis) // retry once if still within two heartbeat intervals
                        {
                            engineStore.updateLastActivity(engineId);
                        } else
                        {
                            localEngine.scheduleEngineCommand(context, IpmLocalEngine.EngineCommand.SUSPEND);
                            shouldContinue = false;
                        }
                    }
                } else
                {
                    // An engine id of -1 takes this branch: no heartbeat is written, and the probe
                    // result alone decides whether to resume.
                    shouldContinue = engineStore.isStoreAccessible(false); // store is accessible e.g. backend db is connectable
                    dbAvailable = shouldContinue;
                }

                if (shouldContinue)
                {
                    if (localEngine.getState() == PmLocalEngine.State.SUSPENDED) // auto-resume a suspended engine
                    {
                        // Only the probe branch sets dbAvailable, so the message is logged when
                        // the store has come back, not after every successful heartbeat.
                        if (dbAvailable)
                        {
                            context.getSysContext().getLogger().error("PVM : Backend database connection is available. Engine is resuming.");
                        }
                        localEngine.scheduleEngineCommand(context, IpmLocalEngine.EngineCommand.RESUME);
                    }
                }
            } catch (Throwable throwable)
            {
                context.getSysContext().getLogger().error("Error Updating Heartbeat", throwable);
                if (updatingHeartbeat) // the heartbeat update itself failed
                {
                    localEngine.scheduleEngineCommand(context, IpmLocalEngine.EngineCommand.SUSPEND);
                }

            }
            return null;
        }
    }

}
