/*
 * Names a monitored event type, target work unit, and process-only flag.
 */
package com.tibco.pvm.util.debug.monitor;

import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmObjectEvent;

public interface PmMonitorRequest {

	PmWuId getWorkUnitId();
	
	boolean onlyMonitorProcess();
	
	PmObjectEvent.Type getEventType();
	
}
