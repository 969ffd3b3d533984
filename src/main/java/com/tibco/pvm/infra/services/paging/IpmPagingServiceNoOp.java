/*
 * Implements the paging service with empty methods, so max-jobs updates and listener registration
 * have no effect.
 */
package com.tibco.pvm.infra.services.paging;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.services.paging.PmPagingListener;

public class IpmPagingServiceNoOp implements IpmPagingService {

	public void updateMaxJobs(PmModule mod, Integer jobs) {}
	public void setPagingListener(PmPagingListener pmPagingListener) {}

}
