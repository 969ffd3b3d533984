/*
 * Notified on entry and on return of a monitored event of type EVT, with its work unit and stack
 * trace; the return call also gets the returned value.
 */
package com.tibco.pvm.util.debug.monitor;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.event.util.PmStackTrace;

public interface PmMonitorRequestCallback<EVT extends PmObjectEvent> {
	@Deprecated
	void monitorEventEntry(PmWorkUnit workUnit, EVT event, PmStackTrace stackTrace);
	@Deprecated
	void monitorEventReturn(PmWorkUnit workUnit, EVT event, PmStackTrace stackTrace, Object retVal);
}
