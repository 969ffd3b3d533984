/*
 * Callback run around a stop point: the entry and return hooks each report a boolean result, and
 * release reports none.
 */
package com.tibco.pvm.util.debug.breakpoint;

import com.tibco.pvm.api.event.PmObjectEvent;

public interface PmStopPointCallback <EVT extends PmObjectEvent> {
 	
	public abstract boolean onStopPointEntry(PmStopPoint sp);

	public abstract boolean onStopPointReturn(PmStopPoint sp);
	
	public abstract void onStopPointRelease(PmStopPoint sp);

}
