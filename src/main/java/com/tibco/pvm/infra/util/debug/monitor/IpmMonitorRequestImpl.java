/*
 * Holds one monitor request (an event type, a work unit id and a process-only flag) and tests
 * incoming work unit events against it. A match needs the event type to agree, unless none was
 * given, and then hands the id comparison to IpmMatch with the process-only flag. Equality reads
 * the three getters of any PmMonitorRequest, so other implementations with equal values compare
 * equal.
 */
package com.tibco.pvm.infra.util.debug.monitor;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.infra.api.id.IpmWuId;
import com.tibco.pvm.infra.util.debug.util.IpmMatch;
import com.tibco.pvm.util.debug.monitor.PmMonitorRequest;

public class IpmMonitorRequestImpl implements IpmMonitorRequest {

    private final PmObjectEvent.Type eventType;
    private final IpmWuId workUnitId;
    private final boolean onlyMonitorProcess;

    public IpmMonitorRequestImpl(PmObjectEvent.Type eventType, PmWuId workunitId, boolean onlyMonitorProcess) {
        this.eventType = eventType;
        // The id must be an IpmWuId or null; any other PmWuId implementation throws
        // ClassCastException here.
        this.workUnitId = (IpmWuId) workunitId;
        this.onlyMonitorProcess = onlyMonitorProcess;
    }

    @Override
    public PmWuId getWorkUnitId() {
        return workUnitId;
    }

    @Override
    public boolean onlyMonitorProcess() {
        return onlyMonitorProcess;
    }

    @Override
    public PmObjectEvent.Type getEventType() {
        return eventType;
    }

    @Override
    public boolean matchesEvent(
            PmWuId incomingId,
            PmObjectEvent<PmWorkUnit> event) {

        // This is checked only when assertions are enabled.
        assert(incomingId != null);
        boolean matches;
        // A null event type matches every event, and both checks must pass.
        if(
                ((eventType == null) || (event.getEventType() == eventType)) &&
                        IpmMatch.incomingInstanceVsMonitoredWu(incomingId, workUnitId, onlyMonitorProcess)
                ) {
            matches = true;
        } else {
            matches = false;
        }
        return matches;
    }

    @Override
    public int hashCode() {
        // Sums the parts so equal requests hash alike; with no event type, process-only true and
        // no id, the hash is 1 + 1 = 2.
        int hash = 1;
        if (eventType != null) {
            hash += eventType.hashCode();
        }
        if (onlyMonitorProcess) {
            hash += 1;
        }
        if (workUnitId != null) {
            hash += workUnitId.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        boolean matches = false;
        if (this == object) {
            matches = true;
        } else if (object instanceof PmMonitorRequest) {
            PmMonitorRequest that = (PmMonitorRequest)object;
            // Event types compare by reference and ids by equals, with two null ids counting as
            // equal.
            if ((this.eventType == that.getEventType()) && (this.onlyMonitorProcess == that.onlyMonitorProcess())) {
                PmWuId workUnitId = that.getWorkUnitId();
                if (this.workUnitId == workUnitId) {
                    matches = true;
                } else if ((this.workUnitId != null) && (workUnitId != null)) {
                    matches = this.workUnitId.equals(workUnitId);
                }
            }
        }
        return matches;
    }
}
