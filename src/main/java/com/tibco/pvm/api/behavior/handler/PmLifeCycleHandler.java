package com.tibco.pvm.api.behavior.handler;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;

/**
 * Receipt of model events relating to work unit life cycle requests/confirmations.
 * 
 * @param	<WU>	Process instance or activity instance.
 * 
 * @see com.tibco.pvm.api.event.PmLifeCycleEvent
 * 
 */
@SuppressWarnings("rawtypes")
public interface PmLifeCycleHandler
	< WU extends PmWorkUnit > {
	/**
	 * Whether a given life cycle action should be performed.
	 * 
	 * @param	context		The PM session context.
	 * @param	target		The work unit.
	 * @param	action The requested life cycle action.
	 * @param	actionDetail	The detail describing the cause of the request.
	 * @return	<code>true</code> if the action is accepted.
	 */
	public boolean acceptLifeCycleAction(
			PmContext context,
			WU target,
			PmLifeCycle.Action action,
			Object actionDetail);
	/**
	 * Receipt of a life cycle event for this work unit.
	 *
	 * @param context
	 * 		- The PM session context.
	 * @param target
	 * 		- The work unit.
	 * @param pmLifeCycleEvent
	 * 		- the life cycle event.
	 * @return the result of handling the event.
	 */
	public boolean handleLifeCycleEvent(
			PmContext context,
			WU target,
			PmLifeCycleEvent pmLifeCycleEvent);
}
