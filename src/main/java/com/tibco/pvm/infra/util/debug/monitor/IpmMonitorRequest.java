package com.tibco.pvm.infra.util.debug.monitor;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.util.debug.monitor.PmMonitorRequest;

/**
 * A monitor request that adds event matching to the plain request; the incoming work unit id is
 * passed apart from the event so the caller chooses which id is compared.
 */
public interface IpmMonitorRequest extends PmMonitorRequest {

	/**
	 * Determines whether or not an event matches this monitor request.
	 * 
	 * @param incomingId incoming work unit initiating the event
	 * @param event the event to match
	 * @return true if the event matches this request
	 */
	boolean matchesEvent(
			PmWuId incomingId,
			PmObjectEvent<PmWorkUnit> event
	);
	
}
