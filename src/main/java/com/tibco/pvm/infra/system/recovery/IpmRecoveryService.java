package com.tibco.pvm.infra.system.recovery;

/**
 * Common interface for core Recovery Services, through which the recover context is supplied.
 */
public interface IpmRecoveryService
{

	/**
	 * This must be called before the service starts; both implementations throw
	 * IllegalStateException otherwise.
	 */
	public void setRecoverContext(IpmRecoverContext recoverContext);
}
