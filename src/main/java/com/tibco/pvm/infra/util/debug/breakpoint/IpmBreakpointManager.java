package com.tibco.pvm.infra.util.debug.breakpoint;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpoint;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpointManager;
import com.tibco.pvm.util.debug.util.PmBreakWhen;

import java.util.List;

/**
 * API for breakpoint manager.
 * 
 * @See {@link PmBreakpointManager}
 *
 */
public interface IpmBreakpointManager extends PmBreakpointManager {
    
    /**
     * Find all matching breakpoints
     * @param context
     * @param wu
     * @param event
     * @param when
     * @param firstMatch return the first matching breakpoint?
     * @return List of matching breakpoints.
     */
    public List<PmBreakpoint> matchEvent(PmContext context, PmWorkUnit wu, PmObjectEvent<PmWorkUnit> event, PmBreakWhen when, boolean firstMatch);

    /**
     * Remove any breakpoints.  The manager can handle 
     * when a debugee breaks because of a one-run breakpoint
     * and then resumes the process instance execution and then
     * breaks at a debugable breakpoint.  In that case the
     * manager holds both the one run breakpoint and the
     * traditional breakpoint.  This method will remove all
     * one run breakpoints.
     */
    public void removeOneRunBreakpoints();
    
    /**
     * 
     * @return number of breakpoints
     */
    public int getBreakpointCount();
}
