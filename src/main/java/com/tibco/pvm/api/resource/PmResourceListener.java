/*
 * Callback that receives a message event along with the resource it concerns.
 */
package com.tibco.pvm.api.resource;

import com.tibco.pvm.api.event.PmMessageEvent;

public interface PmResourceListener {
    void onEvent(PmResource resource, PmMessageEvent msg);
}
