package com.tibco.pvm.util.debug;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.util.debug.monitor.PmMonitorRequestCallback;
import com.tibco.pvm.util.debug.monitor.PmMonitorRequestManager;

import java.util.List;

/**
 * This interface provides of some of the same functionality as PmDebuggerKernel,
 * but without stop points and stepping through code. Instead, an interface is
 * provided to monitor process instances and other work units.
 */
public interface PmMonitorKernel {

    /**
     * Sets the context and execution mode that getContext and getExecMode return.
     */
    public void initKernel(PmContext ctx, PmExecMode mode);

    public PmContext getContext();

    public PmExecMode getExecMode();

    public PmMonitorRequestManager getMonitorRequestManager();

    /**
     * Monitor callbacks are registered per event class; removal needs the same class and callback
     * that were added.
     */
    public <T extends PmObjectEvent> void addMonitorRequestCallback(Class<T> evtType, PmMonitorRequestCallback<T> callback);

    public <T extends PmObjectEvent> void removeMonitorRequestCallback(Class<T> evtType, PmMonitorRequestCallback<T> callback);

    public <T extends PmObjectEvent> List<PmMonitorRequestCallback<T>> getMonitorRequestCallbacks(Class<T> evtType);

    /**
     * Attaches for one event class at a time; detachFromEventStream reverses it for that class.
     */
    public <T extends PmObjectEvent> void attachToEventStream(Class<T> evtType);

    public <T extends PmObjectEvent> void detachFromEventStream(Class<T> evtType);

    public List<PmProcessInstance> getTargetedInstances();

    /**
     * Targeted instances limit which work units isInTargetedInstance reports as inside a target.
     */
    public void addTargetedInstance(PmProcessInstance targetedInstance);

    public void removeTargetedInstance(PmProcessInstance targetedInstance);

    public boolean isInTargetedInstance(PmWorkUnit workunit);

}
