/*
 * Bundles a listener, a message event and its resource into a Runnable so the listener's onEvent
 * call can be run later or on another thread; run makes exactly that one call.
 */
package com.tibco.pvm.im.db.dispatch;

import com.tibco.pvm.api.event.PmMessageEvent;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.resource.PmResourceListener;

public class EventDispatchTask implements Runnable
{
	final PmResourceListener listener;
	final PmMessageEvent event;
	final PmResource resource;
	
	public EventDispatchTask(PmResourceListener listener, PmMessageEvent event, PmResource resource)
	{
		this.listener = listener;
		this.event = event;
		this.resource = resource;
	}

	@Override
	public void run()
	{
		listener.onEvent(resource, event);
	}

}
