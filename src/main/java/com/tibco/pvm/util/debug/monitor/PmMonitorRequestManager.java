/*
 * Holds monitor requests that can be added, removed singly or together, listed and counted.
 */
package com.tibco.pvm.util.debug.monitor;

import java.util.List;

public interface PmMonitorRequestManager {

	void addRequest(PmMonitorRequest request);
	
	void removeRequest(PmMonitorRequest request);

	void removeAllRequests();
	
	List<PmMonitorRequest> getRequests();
	
	int getRequestCount();
	
}
