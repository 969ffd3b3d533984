/*
 * Extends the public lifecycle event with finalize code constants and a short priority accessor.
 */
package com.tibco.pvm.infra.api.event;

import com.tibco.pvm.api.event.PmLifeCycleEvent;

public interface IpmLifeCycleEvent extends PmLifeCycleEvent
{
	
	final static int FINALIZE_ING = 1000;

	final static short FINALIZE = 2000;
	
	short getPriority();

}
