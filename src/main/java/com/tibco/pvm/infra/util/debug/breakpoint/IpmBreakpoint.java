package com.tibco.pvm.infra.util.debug.breakpoint;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpoint;
import com.tibco.pvm.util.debug.util.PmBreakWhen;

/**
 * Internal API for breakpoint.
 * 
 * @See {@link PmBreakpoint}
 *
 */
public interface IpmBreakpoint extends PmBreakpoint {
    
    /**
     * This method is used by an {@link IpmBreakpointManager} to determine
     * if the breakpoint may be hit.
     * 
     * @param context
     * @param wu
     * @param event
     * @param when
     * @returns true if the breakpoint is hit.
     */
    public boolean matchesEvent(PmContext context, PmWorkUnit wu, PmObjectEvent event, PmBreakWhen when);
}
