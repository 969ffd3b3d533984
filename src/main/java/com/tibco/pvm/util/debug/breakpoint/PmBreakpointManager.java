/*
 * Declares the breakpoint store that a debugger kernel exposes, with adding, removing, listing and
 * lookup of breakpoints by matching specification.
 */
package com.tibco.pvm.util.debug.breakpoint;

import java.util.List;

public interface PmBreakpointManager {

	public List<PmBreakpoint> matchSpecification(PmBreakpoint breakpoint, boolean matchProcessOnly);
	
	public void addBreakpoint(PmBreakpoint breakpoint);
	
	public List<PmBreakpoint> getBreakpoints();
	
	public void removeBreakpoint(PmBreakpoint breakpoint);
	
	public void removeAllBreakpoints();
	
}
