package com.tibco.pvm.api.behavior.handler;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmEventError;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;

/**
 * Receipt of errors when processing model events for a work unit.
 * 
 * @param	<WU>	Process instance or activity instance.
 * 
 * @see com.tibco.pvm.api.event.PmEventError
 * 
 */
@SuppressWarnings("rawtypes")
public interface PmEventErrorHandler
    <WU extends PmWorkUnit>  {
    /**
     * Handle event processing errors associated with the specified work unit.
     * 
     * @param	context		The PM session context.
     * @param	target		The work unit.
     * @param	modelEventError		The event error.
     * @return	the action once handleEventError is invoked. 
     */
    public PmLifeCycle.Action handleEventError(
            PmContext context, WU target, PmEventError modelEventError);
}
