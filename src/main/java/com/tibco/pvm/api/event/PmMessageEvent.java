/*
 * Event with a PmObject source that also carries a numeric message code and its text.
 */
package com.tibco.pvm.api.event;

import com.tibco.pvm.api.PmObject;

public interface PmMessageEvent extends PmEvent<PmObject> {
	int getMessageCode();

	String getMessage();
}
