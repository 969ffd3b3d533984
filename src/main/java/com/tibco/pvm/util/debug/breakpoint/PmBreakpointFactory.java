/*
 * Builds breakpoints for callers, passing every argument unchanged to IpmBreakpointImpl so that
 * callers work only with the PmBreakpoint interface; each call returns a new, separate instance.
 */
package com.tibco.pvm.util.debug.breakpoint;

import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.infra.util.debug.breakpoint.IpmBreakpointImpl;
import com.tibco.pvm.util.debug.util.PmBreakWhen;

public class PmBreakpointFactory {

	private PmBreakpointFactory() {}
	
	public static PmBreakpoint createBreakpoint(
			PmWuId id,
			PmObjectEvent.Type eventType,
			Integer eventCode,
			PmBreakWhen when,
			PmBreakpoint.StopType stopType,
			boolean onlyBreakOnProcess) {
		return new IpmBreakpointImpl(id, eventType, eventCode, when, stopType, onlyBreakOnProcess);
	}
	
}
