/*
 * Declares lookups of PmService instances by name, optionally narrowed by PmExecMode, and typed
 * variants that take a Class token and return that service type.
 */
package com.tibco.pvm.system.util.service;

import com.tibco.pvm.api.PmExecMode;

import java.util.List;

public interface PmServiceCatalog 
{
	public PmService getService(String serviceName);

	public PmService getService(PmExecMode mode, String serviceName);

	public <T extends PmService> T getService(String serviceName,
			Class<T> serviceType);

	public <T extends PmService> List<T> getServices(Class<T> serviceType);

	public <T extends PmService> T getService(PmExecMode mode, String serviceName,
			Class<T> serviceType);
}
