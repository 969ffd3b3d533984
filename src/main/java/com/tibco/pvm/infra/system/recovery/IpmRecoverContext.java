/*
 * Gives recovery code a session context, the registered recoverables, a factory for per-engine
 * recovery contexts, and the recovery handler.
 */
package com.tibco.pvm.infra.system.recovery;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.main.IpmRecoveryContext;
import com.tibco.pvm.system.recovery.PmRecoveryHandler;

import java.util.List;

public interface IpmRecoverContext
{
	public PmContext getPmContext();
	public List<IpmRecoverable> getRecoverables();
    public IpmRecoveryContext newRecoveryContext(PmEngine engine);

    public PmRecoveryHandler getRecoveryHandler();
}
