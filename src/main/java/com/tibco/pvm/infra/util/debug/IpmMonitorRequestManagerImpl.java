/*
 * Keeps a list of monitor requests without duplicates and decides whether a work-unit event should
 * be monitored. An empty list accepts every event. Otherwise an event passes as soon as one
 * request, cast to IpmMonitorRequest, accepts it.
 */
package com.tibco.pvm.infra.util.debug;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.infra.util.debug.monitor.IpmMonitorRequest;
import com.tibco.pvm.util.debug.monitor.PmMonitorRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * IpmMonitorRequestManagerImpl is responsible for managing the current set of
 * monitor requests. 
 */
public class IpmMonitorRequestManagerImpl implements
        IpmMonitorRequestManager {
    
    /**
     * The set of monitor requests. 
     */
    private final List<PmMonitorRequest> requests = new ArrayList<PmMonitorRequest>();
    
    @Override
    public void addRequest(PmMonitorRequest request) {
        // Duplicates are found with equals, so adding an equal request a second time leaves a
        // single entry.
        if (!requests.contains(request)) {
            requests.add(request);
        }
    }

    @Override
    public int getRequestCount() {
        return requests.size();
    }

    @Override
    public List<PmMonitorRequest> getRequests() {
        // The result is a read-only view over the live list, so it shows later additions and
        // removals.
        return Collections.unmodifiableList(requests);
    }

    @Override
    public void removeRequest(PmMonitorRequest request) {
        requests.remove(request);
    }

    @Override
    public boolean matchEvent(PmWuId workunitId,
            PmObjectEvent<PmWorkUnit> event) {
        // Starting from isEmpty means that having no requests monitors everything; with requests
        // the result stays false until one of them matches.
        boolean matches = requests.isEmpty();
        for (PmMonitorRequest request : requests) {
            if (((IpmMonitorRequest)request).matchesEvent(workunitId, event)) {
                matches = true;
                break;
            }
        }
        return matches;
    }

    @Override
    public void removeAllRequests() {
        requests.clear();
    }

}
