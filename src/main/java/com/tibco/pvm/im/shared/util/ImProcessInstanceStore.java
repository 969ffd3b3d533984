/*
 * Declares storage of process instances by long id, with a presence check, removal and storing.
 */
package com.tibco.pvm.im.shared.util;

import com.tibco.pvm.api.PmProcessInstance;

public interface ImProcessInstanceStore
{
    public boolean containsInstance(long moduleId);

    public void removeInstance(long instanceId);

    public void storeInstance(long instanceId, PmProcessInstance pmProcessInstance);
}
