package com.tibco.pvm.infra.api.id;

import com.tibco.pvm.api.obj.PmObjectSpace;

public interface IpmDefInfo
{
	
	public long getProcessDefId();
	
	/**
	 * get an id that corresponds to the associated
	 * definition node - note that for process defs
	 * this will be the same as the process id
	 * 
	 * this may be used to denote that we are talking about
	 * the definition or instance of a definition
	 * @return
	 */
	public long getObjectDefId();

	/**
	 * Class id of the definition node, kept as a short.
	 */
	public short getClassId();

	/**
	 * Space the definition object lives in, for example PROCESS.
	 */
	public PmObjectSpace getObjectSpace();
	
}
