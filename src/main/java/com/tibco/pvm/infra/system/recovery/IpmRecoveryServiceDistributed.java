/*
 * Performs group-wide fault recovery through an IpmRecoveryProvider. _start requires that
 * setRecoverContext has run, then registers the service as group listener and schedules periodic
 * group recovery. An engine that goes down or fails gets its own recovery job, and a leader change
 * triggers a one-off group recovery. These event-driven jobs are submitted only when
 * IpmEngineUtil.okToPerformBgJob accepts the stored pmContext. Stop and suspend both notify the
 * provider through shutdownEngine, but only stop removes the listener and cancels the periodic
 * job.
 */
package com.tibco.pvm.infra.system.recovery;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.services.IpmJobScheduler;
import com.tibco.pvm.infra.services.settings.IpmRecoverySettings;
import com.tibco.pvm.infra.system.engine.IpmEngineListener;
import com.tibco.pvm.infra.system.engine.IpmEngineManager;
import com.tibco.pvm.infra.system.engine.IpmEngineUtil;
import com.tibco.pvm.infra.system.service.IpmSystemService;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class IpmRecoveryServiceDistributed extends IpmSystemServiceAbstract implements IpmEngineListener, IpmRecoveryService
{
    private final static String serviceName4 = "Group Recovery";
    private final static String serviceDescription = "Service for performing group fault recovery";

    /**
     * Period of the scheduled group recovery, passed to the scheduler in seconds.
     */
    private final long recoveryIntervalSeconds;

    private final IpmEngineManager engineManager;
    private final IpmJobScheduler jobScheduler;
    private final IpmRecoveryProvider recoveryProvider;

	/**
	 * Set in _start before the listener is added, so event callbacks read the live context.
	 */
	private PmContext pmContext;
    private IpmRecoverContext recoverContext;
	
	public IpmRecoveryServiceDistributed(IpmRecoverySettings recoverySettings, IpmEngineManager groupManager, IpmJobScheduler jobScheduler, IpmRecoveryProvider recoveryProvider)
    {
		super(serviceName4, serviceDescription);
        
		this.jobScheduler = jobScheduler;
        this.engineManager = groupManager;
        this.recoveryProvider = recoveryProvider;

        this.recoveryIntervalSeconds = recoverySettings.getPeriodicRecoveryInterval();
    }


    @Override
    public IpmSystemService.ServiceType getServiceType(){
    	return IpmSystemService.ServiceType.GROUP ;
    }


	@Override
	protected void _start(PmContext pmContext) {
    	this.pmContext = pmContext;
        Logger logger = pmContext.getSysContext().getLogger();
        // Throws before any listener or job is registered, so a failed start leaves nothing
        // registered.
        if (this.recoverContext == null ){
        	logger.warn("RecoverContext not initialized");
        	throw new IllegalStateException("RecoverContext not initialized");
        }
        engineManager.addGroupListener(this);


        // The job is keyed by the service name, which _stop uses to cancel it; the true flag only
        // marks these runs as periodic in the log.
        jobScheduler.scheduleInterval(serviceName4, new GroupRecoveryRunnable(true), recoveryIntervalSeconds, TimeUnit.SECONDS);

        List connectionEngines = engineManager.getActiveEnginesFromConnection();
        List storeEngines = engineManager.getActiveEnginesFromStore();

        int numConnEngines = connectionEngines.size();
        int numStoreEngines = storeEngines.size();
        // A count mismatch, e.g. three engines on the connection but two in the store, only logs a
        // warning; start still succeeds.
        if (numConnEngines != numStoreEngines)
        {
            logger.warn(String.format("Possible group inconsistency detected, GroupConnection indicates there is/are %s engine(s), but the backend store indicates that there is/are %s.", numConnEngines, numStoreEngines));
        }
        else
        {
            if (logger.isTraceEnabled())
            {
                logger.trace(String.format("GroupConnection and backend store are consistent, both are reporting %s engine(s)", numConnEngines));
            }
        }		
	}

	@Override
	protected void _stop(PmContext pmContext) {
        Logger logger = pmContext.getSysContext().getLogger();

        try
        {
            // The listener is removed and the job cancelled before shutdownEngine, so no new
            // recovery is queued during shutdown. Any error is logged with its cause, and
            // pmContext may then stay set.
            engineManager.removeGroupListener(this);
            jobScheduler.cancel(serviceName4, false);
			recoveryProvider.shutdownEngine(pmContext, pmContext.getLocalEngine());
            this.pmContext = null;
        } catch (Throwable throwable)
        {
        	logger.warn("Distributed Recovery Service \"Stop\" failed", throwable);
        }
		
	}

	/**
	 * Unlike _stop, this leaves the group listener and periodic job registered, so periodic
	 * recovery keeps running and events are still received. Failures are logged, not rethrown.
	 */
	@Override
	protected void _suspend(PmContext pmContext) {
        Logger logger = pmContext.getSysContext().getLogger();
        try
        {
			recoveryProvider.shutdownEngine(pmContext, pmContext.getLocalEngine());
        } catch (Throwable throwable)
        {
        	logger.warn("Distributed Recovery Service \"Suspend\" failed", throwable);
        }
		
	}

	/**
	 * Nothing to restore, since suspend leaves the listener and periodic job in place.
	 */
	@Override
	protected void _resume(PmContext pmContext) {
	}

	@Override
	public void setRecoverContext(IpmRecoverContext recoverContext) {
		this.recoverContext = recoverContext;
	}


	@Override
    public void onEngineDown(PmEngine engine)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(String.format("Engine[%s] Shutdown", engine.getName()));
        }

        // If okToPerformBgJob rejects the context, the event is only logged and no recovery is
        // submitted.
        if (IpmEngineUtil.okToPerformBgJob(pmContext))
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(String.format("Engine[%s] Shutdown, will attempt to clean it up", engine.getName()));
            }

            jobScheduler.submit(new EngineRecoveryRunnable(engine));
        }
    }

    /**
     * A joining engine needs no recovery, so this only logs.
     */
    @Override
    public void onEngineUp(PmEngine engine)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(String.format("Engine[%s] has joined the group", engine.getName()));
        }
    }

    @Override
    public void onEngineFailed(PmEngine engine)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(String.format("Engine[%s] Failed", engine.getName()));
        }

        // A failed engine is handled like one that shut down: the same asynchronous single-engine
        // recovery.
        if (IpmEngineUtil.okToPerformBgJob(pmContext))
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(String.format("Engine[%s] Failed, will attempt to clean it up", engine.getName()));
            }

            jobScheduler.submit(new EngineRecoveryRunnable(engine));
        }
    }

    @Override
    public void onNewLeaderEngine(PmEngine engine)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(String.format("Engine[%s] has been elected the leader", engine.getName()));
        }

        // A new leader triggers an unscheduled group recovery, run once on the job scheduler.
        if (IpmEngineUtil.okToPerformBgJob(pmContext))
        {
            jobScheduler.submit(new GroupRecoveryRunnable());
        }
    }

    private class EngineRecoveryRunnable implements Runnable
    {
        final PmEngine engine;

        EngineRecoveryRunnable(PmEngine engine)
        {
            this.engine = engine;
        }

        @Override
        public void run()
        {
            try
            {
                // forceRecovery is false, so the provider may skip an engine that appears healthy.
                recoveryProvider.recoverEngine(recoverContext, engine, false);
                LOG.debug("Successfully performed recovery on engine: " + engine);
            } catch (Throwable throwable)
            {
                LOG.error("Encountered exception when trying to recover engine: " + engine, throwable);
            }
        }
    }

    private class GroupRecoveryRunnable implements Runnable
    {

    	/**
    	 * Changes only which debug message the run logs; both kinds call recoverGroup the same
    	 * way.
    	 */
    	private final boolean scheduled;
    	
    	GroupRecoveryRunnable() {
    		this(false);
    	}
    	
    	GroupRecoveryRunnable(boolean scheduled) {
    		this.scheduled = scheduled;
    	}
    	
        @Override
        public void run()
        {
            try
            {
            	if (scheduled) {
            		LOG.debug("Attempting to perform periodic group recovery");
            	} else {
            		LOG.debug("Attempting to perform group recovery");
            	}
                // recoverGroup returns the number of engines recovered, which is only logged.
                int recovered = recoveryProvider.recoverGroup(recoverContext);
                LOG.debug(String.format("Successfully performed recovery on %s engine(s)", recovered));
            } catch (Throwable throwable)
            {
                LOG.error("Encountered exception when trying to perform group recovery", throwable);
            }
        }
    }

}
