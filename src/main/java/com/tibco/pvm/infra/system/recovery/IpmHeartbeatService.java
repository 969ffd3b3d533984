/*
 * Reports the local engine's health to an external PmEngineCallback. A timer periodically sends
 * engine state, status, the in-memory worker thread dump and store accessibility, while group
 * events and resource events are forwarded as they arrive. The constructor registers the service
 * as a group listener. _start registers it as the resource listener and keeps the context that
 * onEvent and callback re-registration use. Every reporting path first checks that a callback is
 * registered, so with none set the timer and listeners keep running but report nothing.
 */
package com.tibco.pvm.infra.system.recovery;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.engine.PmEngineCallback;
import com.tibco.pvm.api.engine.PmEngineDiagnostics;
import com.tibco.pvm.api.event.PmMessageEvent;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.resource.PmResourceListener;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.engine.IpmLocalEngine;
import com.tibco.pvm.infra.services.settings.IpmRecoverySettings;
import com.tibco.pvm.infra.system.engine.IpmEngineListener;
import com.tibco.pvm.infra.system.engine.IpmEngineManager;
import com.tibco.pvm.infra.system.engine.IpmEngineStore;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;
import com.tibco.pvm.infra.util.IpmResourceMetaData;
import com.tibco.pvm.infra.util.IpmThreadFactoryFactory;
import com.tibco.pvm.infra.util.block.IpmBlockRunnerManager;
import com.tibco.pvm.infra.util.block.IpmRunnable;
import com.tibco.pvm.system.manager.PmResourceManager;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;

public class IpmHeartbeatService extends IpmSystemServiceAbstract implements PmResourceListener, IpmEngineListener
{
    private final static String serviceName3 = "Heartbeat Monitor";
    private final static String serviceDescription = "Service for updating system state/status";

    private final IpmEngineStore engineStore;
    private final IpmEngineManager engineManager;
    private final PmResourceManager resourceManager;
    private final Logger logger;

    /**
     * Set by _start; onEvent uses it for every resource lookup, and registerCallback uses it to
     * restart the timer.
     */
    private PmContext pmContext;
    private long pollingIntervalMillis;
    private Timer timer;
    private PmEngineCallback engineCallback;
    private final IpmLocalEngine localEngine;

    public IpmHeartbeatService(PmResourceManager resourceManager, IpmRecoverySettings recoverySettings, IpmEngineManager groupManager,
        IpmEngineStore engineStore, Logger sysLogger)
    {
        super(serviceName3, serviceDescription);
        this.resourceManager = resourceManager;
        this.engineManager = groupManager;
        this.engineManager.addGroupListener(this);
        // Used only for getDiagnostics in the updater; state and status are read through
        // context.getLocalEngine instead.
        this.localEngine = (IpmLocalEngine) groupManager.getLocalEngine();
        this.engineStore = engineStore;
        this.logger = sysLogger;
        // The engine monitor interval is converted from seconds to milliseconds, e.g. 10 becomes
        // 10000.
        this.pollingIntervalMillis = recoverySettings.getEngineMonitorInterval() * 1000l;
        logger.trace("Heartbeat service polling interval: " + pollingIntervalMillis);
    }

    public void registerCallback(PmEngineCallback engineCallback)
    {
        this.engineCallback = engineCallback;
    }

    /**
     * The interval is taken in milliseconds and compared directly with pollingIntervalMillis, and
     * the timer is rebuilt only when they differ, e.g. 5000 against a current 10000. Restarting
     * needs a prior _start, because _stop cancels the existing timer and _start reuses the stored
     * pmContext.
     */
    public void registerCallback(PmEngineCallback engineCallback, long interval)
    {
        this.engineCallback = engineCallback;

        if (interval != pollingIntervalMillis)
        {
            pollingIntervalMillis = interval;
            _stop(pmContext);
            _start(pmContext);

        }

    }

    public void unregisterCallback()
    {
        // Clearing the callback does not stop the timer; later heartbeats log and return early.
        this.engineCallback = null;
    }

    @Override
    public boolean isInternalService()
    {
        return false;
    }

    @Override
    protected void _start(PmContext context)
    {
        logger.trace("Heartbeat service start");
        // The context is stored before the service becomes the resource listener, because onEvent
        // reads pmContext for every lookup.
        this.pmContext = context;
        resourceManager.setListener(context, this);
        timer = IpmThreadFactoryFactory.newTimer(context, serviceName3);

        final Runnable runnable = IpmBlockRunnerManager.newRunnable(context, new HeartbeatUpdater());
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                runnable.run();
            }
        };
        // Runs after one full interval, then with that fixed delay between runs.
        timer.schedule(task, pollingIntervalMillis, pollingIntervalMillis);
    }

    @Override
    protected void _stop(PmContext context)
    {
        logger.trace("Heartbeat service stop");
        timer.cancel();
        timer = null;
    }

    @Override
    protected void _suspend(PmContext context)
    {
        logger.trace("Heartbeat service suspended - no op");
    }

    @Override
    protected void _resume(PmContext context)
    {
        logger.trace("Heartbeat service resumed - no op");
    }

    /**
     * Each group event reaches the callback as a fixed string tag: down, up, failed or leader.
     */
    @Override
    public void onEngineDown(PmEngine engine)
    {
        logger.trace("PmEngine GroupListener - name: " + engine.getName() + " down");
        if (engineCallback != null)
        {
            engineCallback.onEngine(engine.getName(), engine.getAlias(), "down");
        }

    }

    @Override
    public void onEngineUp(PmEngine engine)
    {
        logger.trace("PmEngine GroupListener - name: " + engine.getName() + " up");
        if (engineCallback != null)
        {
            engineCallback.onEngine(engine.getName(), engine.getAlias(), "up");
        }
    }

    @Override
    public void onEngineFailed(PmEngine engine)
    {
        logger.trace("PmEngine GroupListener - name: " + engine.getName() + " failed");
        if (engineCallback != null)
        {
            engineCallback.onEngine(engine.getName(), engine.getAlias(), "failed");
        }
    }

    @Override
    public void onNewLeaderEngine(PmEngine engine)
    {
        logger.trace("PmEngine GroupListener - name: " + engine.getName() + " new leader");
        if (engineCallback != null)
        {
            engineCallback.onEngine(engine.getName(), engine.getAlias(), "leader");
        }
    }

    /**
     * Returning before any lookup avoids resource queries when no callback is registered. The
     * metadata collects the resource's name, engine, owner module and whether the owner is active,
     * plus the event's code and message, and is passed to the callback as JSON.
     */
    public void onEvent(PmResource resource, PmMessageEvent event)
    {

        if (engineCallback == null)
        {
            return;
        }

        IpmResourceMetaData resourceMetaData = new IpmResourceMetaData(logger);
        resourceMetaData.setName(resource.getName(pmContext));
        resourceMetaData.setEngineName(resource.getEngine(pmContext).getName());
        resourceMetaData.setHasInstances(resource.getOwner(pmContext).isActive(pmContext));
        resourceMetaData.setModuleName(resource.getOwner(pmContext).getName(pmContext));
        resourceMetaData.setType(resource.getType(pmContext));
        resourceMetaData.setMessageCode(event.getMessageCode());
        resourceMetaData.setMessageEvent(event.getMessage());

        engineCallback.onResource(resource.getName(pmContext), resourceMetaData.toJson());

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
            try
            {
                // Taken before state and diagnostics are reported, so the retry window below
                // includes the time those steps took.
                long currentTime = System.currentTimeMillis();

                if (engineCallback == null)
                {
                    LOG.trace("Nothing to report - PmEngineCallback is null");
                    return null;
                }

                // Catches and logs Exception only, so a failure while reporting state or
                // diagnostics still lets the store check run.
                try
                {
                    //handle status
                    logger.trace("Engine: " + context.getLocalEngine().getAlias() + " state: " + context.getLocalEngine().getState());
                    engineCallback.engineState(context.getLocalEngine().getState());
                    logger.trace("Engine: " + context.getLocalEngine().getAlias() + "  status: " + context.getLocalEngine().getStatus());
                    engineCallback.engineStatus(context.getLocalEngine().getStatus());

                    //handle thread dump
                    PmEngineDiagnostics engineDiagnostics = localEngine.getDiagnostics();
                    String threadDump = engineDiagnostics.getProcessWorkerThreadDump(PmExecMode.IN_MEMORY, true);
                    // The dump is forwarded only when it is non-null; otherwise the callback gets
                    // no dump this cycle.
                    if (threadDump != null)
                    {
                        logger.trace("Engine : " + context.getLocalEngine().getAlias() + " diagnostics: " + threadDump);
                        engineCallback.workerThreadDump(threadDump);
                    } else
                    {
                        logger.trace("Engine : " + context.getLocalEngine().getAlias() + " diagnostics thread dump was null");
                    }
                } catch (Exception ex)
                {
                    logger.error("Engine : " + context.getLocalEngine().getAlias() + " monitor ", ex);
                }

                //handle store is accessible
                try
                {
                    boolean isStoreAccessible = engineStore.isStoreAccessible(true);
                    logger.trace("Store is accessible: " + isStoreAccessible);
                    engineCallback.storeAccessible(isStoreAccessible);
                } catch (Throwable throwable) // retry one more time if still within two polling intervals
                {
                    long latestTime = System.currentTimeMillis();
                    long elapse = latestTime - currentTime;
                    // Example: with a 10000 ms interval, a failure 4000 ms into the run retries
                    // once and reports that result, while after 25000 ms the store is reported
                    // inaccessible. An exception from the retry reaches the outer catch, and the
                    // cycle then sends no store report.
                    if (elapse < 2 * pollingIntervalMillis)
                    {
                        boolean isStoreAccessible = engineStore.isStoreAccessible(true);
                        engineCallback.storeAccessible(isStoreAccessible);
                    } else
                    {
                        engineCallback.storeAccessible(false);
                    }
                }
            } catch (Throwable throwable)
            {
                // No exception leaves updateHeartbeat; every failure ends in this log call.
                logger.error("Heartbeat Error Heartbeat", throwable);
            }
            return null;
        }
    }

}
