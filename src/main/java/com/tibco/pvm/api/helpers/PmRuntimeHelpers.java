/*
 * Groups the state, attribute and version helpers behind one accessor interface.
 */
package com.tibco.pvm.api.helpers;

public interface PmRuntimeHelpers {

    PmStateHelper getStateHelper();

    PmAttributeHelper getAttributeHelper();

    PmVersionHelper getVersionHelper();

}
