package com.tibco.pvm.api.behavior.handler;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmEvent;
import com.tibco.pvm.api.session.PmContext;

/**
 * Callback when an exception thrown by the PM run time environment was not
 * caught by anyone.
 */
@SuppressWarnings("rawtypes")
public interface PmUncaughtExceptionHandler
	<
		WU extends PmWorkUnit
	> {
	/**
	 * A process has caught an exception when handling a model event.
	 *
	 * @param	context	the PM session specific context.
	 * @param	target	the client work unit
	 * @param	source	the work unit processing the event
	 * @param	event	the event associated with the exception
	 * @param	exception	the exception.
	 */
	public void handleUncaughtException(
		PmContext context,
		WU target,
		PmWorkUnit source,
		PmEvent event,
		Exception exception);
}
