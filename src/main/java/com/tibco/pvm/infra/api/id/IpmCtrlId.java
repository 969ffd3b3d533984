package com.tibco.pvm.infra.api.id;

/**
 * interface IpmCtrlId
 *  provides runtime specific information for a work-unit 
 *  once this identity is created, it is associated with the runtime instance
 *
 */
public interface IpmCtrlId extends IpmWuId
{
	/**
	 * Gives the definition-side data (process def, object def, class and object space) for this
	 * runtime id.
	 */
	public IpmDefInfo getDefInfo();
}
