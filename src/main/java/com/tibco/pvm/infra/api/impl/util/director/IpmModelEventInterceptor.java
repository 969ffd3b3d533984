package com.tibco.pvm.infra.api.impl.util.director;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.session.PmContext;

/**
 * Intercepts a model event for a target work unit.
 */
public interface IpmModelEventInterceptor {

	/**
	 * Called for a model event on the given target.
	 * 
	 * @param context
	 * @param target
	 * @param event
	 * @return interception result
	 */
	public boolean interceptEvent(PmContext context, PmWorkUnit target,
			PmModelEvent event);

}
