/*
 * Declares a registry of live process instances keyed by long id. It covers id generation,
 * registering and unregistering, lookup by id, the full collection, and checks on whether a module
 * still has instances that are not final.
 */
package com.tibco.pvm.im.shared.util;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;

import java.util.Collection;

public interface ImProcessRegistry<P extends PmProcessInstance>
{
    public long generateId();

    public void registerProcess(P process);

    public void unRegisterProcess(PmProcessInstance process);

    public P getProcess(long processId);

    public Collection<P> getProcesses();

    public boolean moduleHasInstances(PmContext context, PmModule pmModule);

    public boolean ownerModuleHasInstances(PmContext context, PmModule pmModule);

    public boolean ownerModuleHasInstances(PmContext context, long moduleId);
}
