package com.tibco.pvm.util.debug;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpointManager;
import com.tibco.pvm.util.debug.breakpoint.PmStopPoint;
import com.tibco.pvm.util.debug.breakpoint.PmStopPointCallback;

import java.util.List;

/**
 * PmDebuggerKernel is the mechanics of debugging, for example, determining stop
 * points and matching breakpoints at the stop points. The callbacks of an execution
 * model can hook into this interface to perform debugging functions on a caller's
 * behalf.
 */
public interface PmDebuggerKernel extends PmMonitorKernel {

    /**
     * Holds the breakpoints that the kernel matches against stop points.
     */
    public PmBreakpointManager getBreakpointManager();

    /**
     * @param pi process instance
     */
    void step(PmProcessInstance pi);

    /**
     * @param pi process instance
     */
    void pause(PmProcessInstance pi);

    /**
     * @param pi process instance
     */
    void run(PmProcessInstance pi);

    /**
     * Stops the debugging functions until resumeDebugging is called.
     */
    void stopDebugging();

    void resumeDebugging();

    /**
     * @return list of stopped Process Instance
     */
    public List<PmProcessInstance> getStoppedProcesses();

    /**
     * Similar to getStoppedProcesses except that the list of stop points may be
     * from several different process instances.
     *
     * @return list of Stop Point
     */
    public List<PmStopPoint> getStopPoints();

    /**
     * Sets whether breakpoint matching uses first match mode.
     */
    public void setFirstMatchMode(boolean firstMatchMode);

    public boolean getFirstMatchMode();

    /**
     * Callbacks are kept per event class; only callbacks registered for that class are returned by
     * getStopPointCallbacks.
     */
    public <T extends PmObjectEvent> void addStopPointCallback(Class<T> evtType, PmStopPointCallback<T> stopPointCallback);

    public <T extends PmObjectEvent> void removeStopPointCallback(Class<T> evtType, PmStopPointCallback<T> stopPointCallback);

    public <T extends PmObjectEvent> List<PmStopPointCallback<T>> getStopPointCallbacks(Class<T> evtType);

}
