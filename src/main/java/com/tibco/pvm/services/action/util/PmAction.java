/*
 * An action as the services expose it: a string id and its action spec.
 */
package com.tibco.pvm.services.action.util;

public interface PmAction {

    String getId();

    PmActionSpec getActionSpec();
}
