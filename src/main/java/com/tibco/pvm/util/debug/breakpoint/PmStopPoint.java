package com.tibco.pvm.util.debug.breakpoint;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.event.util.PmStackTrace;
import com.tibco.pvm.util.debug.util.PmBreakWhen;

import java.util.List;

/**
* PmStopPoint is the state associated with a single stop point.  Breakpoints 
* are matched against these.
*/
public interface PmStopPoint {
	
	/**
	 * @return This is the event where the stop point occurred.
	 */
	public PmObjectEvent getEvent();
	
	/**
	 * This returns the work unit target of the stop point.
	 */
	public PmWorkUnit getWorkUnit();
	
	/**
	 * @return whether the stop point happened at entry, exit, or both
	 */
	public PmBreakWhen getWhen();
	
	/**
	 * The stack trace recorded when the stop point was reached.
	 */
	public PmStackTrace getStackTrace();
	
	/**
	 * @return List<PmBreakpoint>: All breakpoints matching this stop point.
	 */
	public List<PmBreakpoint> getBreakpoints();
	
	/**
	 * Status is an untyped Object; callers must know its runtime type.
	 */
	public Object getStatus();

	public void setAdditionalInfo(Object userObject);

	public Object getAdditionalInfo();
	
}
