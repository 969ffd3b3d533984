/*
 * Exposes the throwable behind a failed event and looks up that event through a session context.
 */
package com.tibco.pvm.api.event;

import com.tibco.pvm.api.session.PmContext;

public interface PmEventError {
    
	Throwable getCause();
	
    PmObjectEvent getFailedEvent(PmContext opctx);
}
