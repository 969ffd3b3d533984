package com.tibco.pvm.infra.api.id;

import com.tibco.pvm.api.PmWuId;

/**
 * Work-unit id that also carries the id of its definition node.
 */
public interface IpmWuId extends PmWuId
{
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
	

}
