package com.tibco.pvm.infra.util.debug;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.event.util.PmStackTrace;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpoint;
import com.tibco.pvm.util.debug.breakpoint.PmStopPoint;
import com.tibco.pvm.util.debug.breakpoint.PmStopPointCallback;
import com.tibco.pvm.util.debug.util.PmBreakWhen;

import java.util.List;

/**
 * Holds what was known when processing stopped: the breakpoints hit, the work unit, the event, the
 * stack and the timing.
 */
public class IpmStopPointImpl implements PmStopPoint {

    private final PmStackTrace stackTrace;
    private final PmWorkUnit workUnit;
    private final PmObjectEvent event;
    private final List<PmBreakpoint> breakpoints;
    private final PmBreakWhen when;
    private final Object status;
    
    /**
     * Lock for stop until called continue
     */
    private IpmSimpleLock lock;
    
    /**
     * Allow point to pass info to callback.
     */
    private Object additionalInfo;
    
    /**
     * List of callbacks event manager should call on event prior to stoppage. 
     *
     */
    private List<PmStopPointCallback<? extends PmObjectEvent>> stoppingCallbacks;
    
    /**
     * The breakpoint list is stored as given, so later changes by the caller show through
     * getBreakpoints.
     */
    public IpmStopPointImpl(List<PmBreakpoint> breakpoints,
            PmWorkUnit workUnit, PmObjectEvent event, PmStackTrace stack,
            PmBreakWhen when, Object status) {
        
        this.stackTrace = stack;
        this.event = event;
        this.breakpoints = breakpoints;
        this.workUnit = workUnit;
        this.when = when;
        this.status = status;
    }
    
    /**
     * Return any additional callback that should be executed prior to this
     * stop point suspending the event processing.
     * @return List of callbacks or null
     */
    public List<PmStopPointCallback<? extends PmObjectEvent>> getStoppingCallbacks() {
        // Null until setStoppingCallbacks is called.
        return stoppingCallbacks;
    }

    /**
     * Set any additional callback that should be executed prior to this
     * stop point suspending the event processing.
     * @param stoppingCallbacks
     */
    public void setStoppingCallbacks(
            List<PmStopPointCallback<? extends PmObjectEvent>> stoppingCallbacks) {
        this.stoppingCallbacks = stoppingCallbacks;
    }

    @Override
    public PmObjectEvent getEvent() {
        return event;
    }

    @Override
    public PmWorkUnit getWorkUnit() {
        return workUnit;
    }

    @Override
    public List<PmBreakpoint> getBreakpoints() {
        return breakpoints;
    }

    @Override
    public PmStackTrace getStackTrace() {
        return stackTrace;
    }
    
    /**
     * Only set after construction; getLock returns null until then.
     */
    public void setLock(IpmSimpleLock lock) {
        this.lock = lock;
    }
    
    public IpmSimpleLock getLock() {
        return lock;
    }

    @Override
    public PmBreakWhen getWhen() {
        return when;
    }

    @Override
    public Object getStatus() {
        return status;
    }

    @Override
    public void setAdditionalInfo(Object info) {
        this.additionalInfo = info;
    }
    
    @Override
    public Object getAdditionalInfo() {
        return additionalInfo;
    }
}
