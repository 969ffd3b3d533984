/*
 * Recovery here runs synchronously: _start calls recoverGroup on the caller's thread and returns
 * only when it finishes. Suspend and resume delegate to stop and start, so each suspend-resume
 * cycle calls shutdownEngine and then a full group recovery. setRecoverContext must be called
 * first.
 */
package com.tibco.pvm.infra.system.recovery;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.service.IpmSystemService;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;

/**
 * Service for performing basic group recovery duties, much more minimalist functionality
 * as compared to the Distributed Recovery Service. Group recovery is performed whenever
 * the service is started or resumed.
 */
public class IpmRecoveryServiceSingleton extends IpmSystemServiceAbstract implements IpmRecoveryService
{
    private final static String serviceName5 = "Singleton Recovery";
    private final static String serviceDescription = "Service for performing Singleton Group fault recovery";

	private final IpmRecoveryProvider recoveryProvider;
	private IpmRecoverContext recoverContext;

    public IpmRecoveryServiceSingleton(IpmRecoveryProvider recoveryProvider)
    {
		super(serviceName5, serviceDescription);
        this.recoveryProvider = recoveryProvider;
    }
    
    @Override
    public IpmSystemService.ServiceType getServiceType(){
    	return IpmSystemService.ServiceType.SINGLETON;
    }

    @Override
    protected void _start(PmContext pmContext)
    {
        // Also reached from _resume, so a resume without a recover context throws as well.
        if (recoverContext == null) {
        	throw new IllegalStateException("RecoverContext not initialized");
        }
        //engine started, could be a restart or a suspended/started engine
        //either way assume the worst & process recover
        Runnable recoverGroup = new GroupRecoveryRunnable();
        // Calling run directly keeps recovery on this thread; errors are caught and logged inside
        // run, so they never fail the start.
        recoverGroup.run();
    }

    @Override
    protected void _stop(PmContext pmContext)
    {
		// Unlike recovery, an exception from shutdownEngine is not caught here and propagates to
		// the caller of stop or suspend.
		recoveryProvider.shutdownEngine(pmContext, pmContext.getLocalEngine());
    }

    @Override
    protected void _suspend(PmContext pmContext)
    {
    	_stop(pmContext);
    }

    @Override
    protected void _resume(PmContext pmContext)
    {
    	_start(pmContext);
    }

	@Override
	public void setRecoverContext(IpmRecoverContext recoverContext)
    {
		this.recoverContext = recoverContext;
	}

    private class GroupRecoveryRunnable implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                LOG.debug("Attempting to perform singleton group recovery");
                // The returned count is used only for the debug message.
                int recovered = recoveryProvider.recoverGroup(recoverContext);
                LOG.debug(String.format("Successfully performed recovery on %s engine(s)", recovered));
            } catch (Throwable throwable)
            {
                LOG.error("Encountered exception when trying to perform group recovery", throwable);
            }
        }
    }
}
