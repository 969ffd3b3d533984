package com.tibco.pvm.api.event;

import java.io.Serializable;

/**
 * Represents an event created by a PVM.  Events can be sent as part of PmMessage payloads 
 * or can be returned as part of the PmEventListener interface using the standard PVM async 
 * callback framework. 
 * 
 *
 * @param <T> object type
 */
public interface PmEvent<T> extends Serializable {
    
    /**
     * Gets the event code.
     * 
	 * @return the code
	 */
	int getEventCode();
    
    /**
     * Gets the source object.
     * 
	 * @return the source
	 */
	T getSource();
    
    /**
     * Gets optional data that may accompany the event.
     * 
	 * @return the event data
	 */
	Object getData();
}
