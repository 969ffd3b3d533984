package com.tibco.pvm.infra.system.recovery;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.session.PmContext;

/**
 * Fault recovery services for the Group. This class defines the recovery entry point only.
 * The actual method which execute the recovery algorithm must be defined by the implementer
 * of this interface.
 */
public interface IpmRecoveryProvider
{
    /**
     * Recover the entire group.
     * @param context recover context
     * @return number of engines recovered
     */
	public int recoverGroup(IpmRecoverContext context);

    /**
     * Recover a specific engine.
     * @param context recover context
     * @param engine engine to recover
     * @param forceRecovery force recovery of the engine state even if it appears to be active/healthy
     * @return true if recovery is successful
     */
	public boolean recoverEngine(IpmRecoverContext context, PmEngine engine, boolean forceRecovery);

    /**
     * Notification that the engine is being shutdown, either as a result of an engine
     * suspend command or other user initiated <i>graceful</i> shutdown.
     * @param pmContext the context
     * @param localEngine local engine
     */
    public void shutdownEngine(PmContext pmContext, PmEngine localEngine);
}
