/*
 * Builds monitor requests so callers depend only on the PmMonitorRequest interface; the private
 * constructor leaves the static method as the sole way to create one.
 */
package com.tibco.pvm.util.debug.monitor;

import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.infra.util.debug.monitor.IpmMonitorRequestImpl;

public class PmMonitorRequestFactory {

	private PmMonitorRequestFactory() {
	}
	
	public static PmMonitorRequest createMonitorRequest(PmObjectEvent.Type eventType,
			PmWuId eventTargetId, boolean onlyMonitorProcess) {
		return new IpmMonitorRequestImpl(eventType, eventTargetId, onlyMonitorProcess);
	}

}
