/*
 * Declares the paging service contract: a service name constant, a per-module max-jobs update and
 * a listener setter.
 */
package com.tibco.pvm.infra.services.paging;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.services.paging.PmPagingListener;

public interface IpmPagingService {
	public static final String SERVICE_NAME = "PagingService";
	
	public void updateMaxJobs(PmModule mod, Integer jobs);
	void setPagingListener(PmPagingListener pmPagingListener);
}
