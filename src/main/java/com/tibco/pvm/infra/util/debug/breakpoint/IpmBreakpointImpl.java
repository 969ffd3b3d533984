/*
 * Describes one breakpoint as a set of optional filters (event type, event code, timing, monitored
 * work unit and parent process), where a null filter accepts any value. matchesEvent tests a live
 * event against these filters at run time. matchesSpecification compares the breakpoint with
 * another breakpoint used as a query, in either strict or lax mode. Of the fields, only the parent
 * process ID, name, enabled flag and callback data can change after construction. equals and
 * hashCode cover every field except the enabled flag.
 */
package com.tibco.pvm.infra.util.debug.breakpoint;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.util.debug.util.IpmMatch;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpoint;
import com.tibco.pvm.util.debug.util.PmBreakWhen;

/**
 * A breakpoint monitors for a combination of
 * <ul>
 * <li> {@link #getWorkUnitId workunit ID}
 * <li> {@link #getParentProcessId parent process ID} (for internal
 * subprocesses only)
 * <li> {@link #getEventCode event code} (may be null to match all codes)
 * <li> {@link #getWhen execution timing} - before, after
 * </ul>
 * <p>
 * When the monitor detects the combination, it blocks the process. <p>
 * 
 * Developer note: <br/>
 * If the breakpoint class is changed, {@link #equals(Object)} and
 * {@link #hashCode()} must also be changed.
 *
 */
public class IpmBreakpointImpl implements IpmBreakpoint {

    private static final long serialVersionUID = 1L;
    
    private final PmBreakWhen m_when;
    private final PmWuId m_monitoredWuId;
    private final PmBreakpoint.StopType m_stopType;
    /**
     * Not final because the parent process is set after construction. It takes part in equals and
     * hashCode, so setting it changes which breakpoints this one is equal to.
     */
    private PmWuId m_parentProcessId;
    private final PmObjectEvent.Type m_eventType;
    private Object m_callbackData;
    /**
     * Left out of equals and hashCode, so enabling or disabling the breakpoint does not change its
     * identity in the manager's lists.
     */
    private boolean m_enabled;
    private final Integer m_eventcode;
    private String m_name;
    private final boolean m_onlyBreakOnProcess;

    /**
     * The event type, the event code (event) and the timing (when) may each be null, and a null
     * value matches any value in matchesEvent and matchesSpecification.
     */
    public IpmBreakpointImpl(PmWuId id, PmObjectEvent.Type eventType, Integer event, PmBreakWhen when, StopType stop, boolean onlyBreakOnProcess) {
        m_monitoredWuId = id;
        m_when = when;
        m_enabled = true;
        m_stopType = stop;
        m_eventcode = event;
        m_eventType = eventType;
        m_onlyBreakOnProcess = onlyBreakOnProcess;
    }
    
    @Override
    public boolean onlyBreakOnProcess() {
        return m_onlyBreakOnProcess;
    }
    
    @Override
    public Object getAdditionalInfo() {
        return m_callbackData;
    }

    @Override
    public void setAdditionalInfo(Object callbackData) {
        m_callbackData = callbackData;
    }

    @Override
    public PmWuId getWorkUnitId() {
        return m_monitoredWuId;
    }
    
    /**
     * Developer note: this field must be modifiable after breakpoint creation.
     * (No final modifier.)
     */
    @Override
    public PmWuId getParentProcessId() {
        return m_parentProcessId;
    }

    @Override
    public void setParentProcessId(PmWuId parentProcessId) {
        m_parentProcessId = parentProcessId;
    }

    @Override
    public PmObjectEvent.Type getEventType() {
        return m_eventType;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public void setName(String name) {
        m_name = name;
    }

    @Override
    public PmBreakWhen getWhen() {
        return m_when;
    }

    @Override
    public boolean isEnabled() {
        return m_enabled;
    }

    @Override
    public void setEnabled(boolean setting) {
        this.m_enabled = setting;
    }
    
    @Override
    public StopType getStopType() {
        return m_stopType;
    }

    @Override
    public Integer getEventCode() {
        return m_eventcode;
    }
    
    @Override
    public boolean matchesEvent(PmContext pmContext, PmWorkUnit incomingWorkunit, PmObjectEvent event, PmBreakWhen when) {
        assert(incomingWorkunit != null);
        boolean matches = false;

        // Each of the three filters is skipped when it is null. For example, a breakpoint with a
        // null type, code 5 and a null timing matches any event with code 5, before or after.
        if ((m_eventType == null || m_eventType == event.getEventType())
                && (m_eventcode == null || m_eventcode.intValue() == event.getEventCode())
                && (m_when == null || m_when == when)) {

            // With a parent process set, a match is possible only when the incoming process has
            // m_parentProcessId as its parent.
            boolean isCandidateSubprocess = true;
            // The parent check runs only when a parent process was set. An incoming top-level
            // process, which has no parent, then fails; a subprocess passes only if its parent's
            // ID equals m_parentProcessId.
            if (m_parentProcessId != null) {
                // The cast requires the work unit's process to be a PmProcessInstance; any other
                // type throws ClassCastException.
                PmProcessInstance incomingProcess = (PmProcessInstance)incomingWorkunit.getProcess(pmContext);
                PmProcessInstance incomingParentProcess = incomingProcess.getParentProcess(pmContext);
                if (incomingParentProcess != null) { 
                    isCandidateSubprocess = incomingParentProcess.getId().equals(m_parentProcessId);
                } else {
                    isCandidateSubprocess = false;
                }
            }
            if (isCandidateSubprocess) {
                // The final work-unit comparison is reached only after every filter above has
                // passed. It is handed to IpmMatch with the incoming ID, the monitored ID and the
                // process-only flag.
                matches = IpmMatch.incomingInstanceVsMonitoredWu(incomingWorkunit.getId(), m_monitoredWuId, m_onlyBreakOnProcess);
            }
        }
        return matches;
    }
    
    @Override
    public boolean matchesSpecification(PmBreakpoint bptSpec, boolean lax) {
        boolean matches = false;
        PmObjectEvent.Type specEventType = bptSpec.getEventType();
        Integer specEventCode = bptSpec.getEventCode();
        PmBreakWhen specWhen = bptSpec.getWhen();
        PmWuId specWuId = bptSpec.getWorkUnitId();
        PmWuId parentProcessId = bptSpec.getParentProcessId();
        // Each field check treats null on either side as a wildcard, so a specification whose
        // fields are all null rejects nothing in these four checks.
        if ((m_eventType != null && specEventType != null && m_eventType != specEventType))
        {
            return false;
        }
        if (m_eventcode != null && specEventCode != null && !m_eventcode.equals(specEventCode)) 
        {
            return false;
        }
        if (m_when != null && specWhen != null && m_when != specWhen) 
        {
            return false;
        }
        if (m_parentProcessId != null && parentProcessId != null && !m_parentProcessId.equals(parentProcessId)) 
        {
            return false;
        }
        PmWuId bptWuId = m_monitoredWuId;
        // If either work-unit ID is null, the IDs match.
        matches = (bptWuId == null || specWuId == null || bptWuId.equals(specWuId));
        // In lax mode, a mismatch here means both IDs are non-null, because a null would already
        // have set matches to true. That makes the isInstance calls below safe from null.
        if (lax)
        {
            if (!matches)
            {
                if (!specWuId.isInstance() && bptWuId.isInstance())
                {
                    // The arguments are reversed compared with matchesEvent: the breakpoint's
                    // instance ID is passed as the incoming ID, the specification's non-instance
                    // ID as the monitored one, and the specification's process-only flag is used.
                    // This lets a query by a non-instance ID find breakpoints set on instances
                    // that IpmMatch relates to it.
                    matches = IpmMatch.incomingInstanceVsMonitoredWu(bptWuId, specWuId, bptSpec.onlyBreakOnProcess());
                }
            }
        }
        else
        {
            if (matches)
            {
                // Strict mode also requires both breakpoints to agree on the process-only flag.
                matches = (bptSpec.onlyBreakOnProcess() == this.onlyBreakOnProcess());
            }
        }
        return matches;
    }
    
    @Override
    public String toString() {
        // With every field null this builds "Brkpt{wuid=null, [null:code=null]<null,null>}".
        StringBuilder b = new StringBuilder("Brkpt{");
        b.append("wuid=").append(m_monitoredWuId).append(", [");
        b.append(m_eventType).append(":code=").append(m_eventcode).append("]");
        b.append("<").append(m_stopType).append(',').append(m_when).append(">");
        b.append('}');
        return b.toString();
    }

    @Override
    public int hashCode() {
        // Adds up the hash codes of the non-null fields that equals compares, plus one when the
        // process-only flag is set. Because addition ignores order, equal breakpoints always
        // produce equal hashes.
        int hash = 0;
        if (m_eventcode != null) {
            hash += m_eventcode.hashCode();
        }
        if (m_eventType != null) {
            hash += m_eventType.hashCode();
        }
        if (m_when != null) {
            hash += m_when.hashCode();
        }
        if (m_onlyBreakOnProcess) {
            hash += 1;
        }
        if (m_stopType != null) {
            hash += m_stopType.hashCode();
        }
        if (m_monitoredWuId != null) {
            hash += m_monitoredWuId.hashCode();
        }
        if (m_parentProcessId != null) {
            hash += m_parentProcessId.hashCode();
        }
        if (m_monitoredWuId != null) {
            hash += m_monitoredWuId.hashCode();
        }
        if (m_monitoredWuId != null) {
            hash += m_monitoredWuId.hashCode();
        }
        if (m_monitoredWuId != null) {
            hash += m_monitoredWuId.hashCode();
        }
        if (m_monitoredWuId != null) {
            hash += m_monitoredWuId.hashCode();
        }
        if (m_parentProcessId != null) {
            hash += m_parentProcessId.hashCode();
        }
        if (m_name != null) {
            hash += m_name.hashCode();
        }
        if (m_callbackData != null) {
            hash += m_callbackData.hashCode();
        }
        return hash;
        
    }

    @Override
    public boolean equals(Object obj) {
        // Identity short-circuits the check. Only another IpmBreakpointImpl can be equal. Event
        // type, timing and stop type are compared by reference, and the remaining object fields
        // use the null-safe helper.
        boolean equal = obj == this;
        if (!equal) {
            if (obj instanceof IpmBreakpointImpl) {
                IpmBreakpointImpl that = (IpmBreakpointImpl)obj;
                equal = IpmBreakpointImpl.equals(this.m_eventcode, that.m_eventcode)
                        && this.m_eventType == that.m_eventType
                        && m_when == that.m_when
                        && this.m_onlyBreakOnProcess == that.m_onlyBreakOnProcess
                        && this.m_stopType == that.m_stopType
                        && IpmBreakpointImpl.equals(this.m_monitoredWuId, that.m_monitoredWuId)
                        && IpmBreakpointImpl.equals(this.m_parentProcessId, that.m_parentProcessId)
                        && IpmBreakpointImpl.equals(this.m_name, that.m_name)
                        && IpmBreakpointImpl.equals(this.m_callbackData, that.m_callbackData);
            }
        }
        return equal;
    }
    
    /**
     * Both values null gives true; exactly one null gives false; otherwise the result comes from
     * v1.equals.
     */
    static public boolean equals(Object v1, Object v2) {
        return v1 == null ? v2 == null : v1.equals(v2);
    }

}
