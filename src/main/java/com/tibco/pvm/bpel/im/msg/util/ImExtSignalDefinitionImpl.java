/*
 * Plain holder for one signal definition: its id, the id of its application, the signal name, the
 * component version, a parameter map and a timeout. Id, application id, name and component version
 * are final. The parameter map and the timeout can be replaced through their setters.
 */
package com.tibco.pvm.bpel.im.msg.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.ext.signal.util.PmExtSignalDefinition;

import java.util.Map;

/**
 * Signal definition of an application; the lock duration given at creation is its signal timeout.
 */
public class ImExtSignalDefinitionImpl implements PmExtSignalDefinition {

    private final long id;
    private final long signalAppId;
    private final String signalName;
    private final String componentVersion;
    /**
     * Raw Map, so nothing here fixes the types of its keys or values.
     */
    private Map signalParameters;
    private long signalTimeout;

    public ImExtSignalDefinitionImpl(long id, long signalAppId, String signalName, String componentVersion,
            Map signalParameters, long signalTimeout) {
        this.id = id;
        this.signalAppId = signalAppId;
        this.signalName = signalName;
        this.componentVersion = componentVersion;
        this.signalParameters = signalParameters;
        this.signalTimeout = signalTimeout;
    }

    @Override
    public Map getSignalParameters(PmContext pmCtx) {
        return signalParameters;
    }

    public void setSignalParameters(Map signalParameters) {
        this.signalParameters = signalParameters;
    }

    @Override
    public String getSignalName() {
        return signalName;
    }

    @Override
    public long getSignalTimeout() {
        // Returns whatever the constructor or setSignalTimeout stored, with no range check, so
        // zero or a negative value is kept as given.
        return signalTimeout;
    }

    public void setSignalTimeout(long signalTimeout) {
        this.signalTimeout = signalTimeout;
    }

    @Override
    public long getSignalAppId() {
        return signalAppId;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getComponentVersion() {
        return componentVersion;
    }
}
