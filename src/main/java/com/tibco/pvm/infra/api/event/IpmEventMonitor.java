package com.tibco.pvm.infra.api.event;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmEvent;
import com.tibco.pvm.api.event.util.PmStackTrace;

/**
 * client supplied event monitoring interface
 *
 * <BR>
 */
public interface IpmEventMonitor<EVT extends PmEvent> {

	/**
	 * Record entry into an event by an event handler.
	 * @param pmwu the work unit the event is targeted at
	 * @param pmEvent the current event to be processed
	 * @param contents the current working thread stack
	 */
	void monitorEventEntry(PmWorkUnit pmwu, EVT pmEvent, PmStackTrace contents);

	/**
	 * Record return of control from an event by an event handler.
	 * @param pmwu the work unit the event is targeted at
	 * @param pmEvent the current event to be processed
	 * @param contents the current working thread stack
	 * @param exception any exception that was raised while control was with the handler
	 */
	void monitorEventReturn(PmWorkUnit pmwu, EVT pmEvent, PmStackTrace contents, Object exception);

}
