package com.tibco.pvm.infra.api.id;

/**
 * Control id for a definition object; adds the internal database id of the owning process
 * definition.
 */
public interface IpmDefCtrlId extends IpmCtrlId
{
	/**
	 * get an internal unique id for the process definition
	 * that this definition belongs to
	 * @return
	 */
	public long getDbId();

}
