package com.tibco.pvm.system.util.service;

import com.tibco.pvm.api.PmExecMode;

/**
 * A named service with a lifecycle status and the execution mode it belongs to.
 */
public interface PmService 
{
	public enum Status
	{
		STARTING,
		RUNNING,
		SUSPENDING,
		SUSPENDED,
		RESUMING,
		STOPPING,
		STOPPED,
	}

	/**
	 * @return the name of this service
	 */
	public String getServiceName();
	
	/**
	 * @return the description of this service
	 */
	public String getServiceDescription();
	
	/**
	 * @return the status of this service
	 */
	public Status getServiceStatus();
	
	public PmExecMode getExecMode();
}
