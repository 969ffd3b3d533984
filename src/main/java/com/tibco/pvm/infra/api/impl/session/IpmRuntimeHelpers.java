/*
 * Bundles the state, attribute and version helpers into one runtime helpers object. It creates
 * nothing itself: each getter returns whatever its matching setter last stored, and null until
 * that setter has been called.
 */
package com.tibco.pvm.infra.api.impl.session;

import com.tibco.pvm.api.helpers.PmAttributeHelper;
import com.tibco.pvm.api.helpers.PmRuntimeHelpers;
import com.tibco.pvm.api.helpers.PmStateHelper;
import com.tibco.pvm.api.helpers.PmVersionHelper;

public class IpmRuntimeHelpers implements PmRuntimeHelpers {

    private PmStateHelper stateHelper;
    private PmAttributeHelper attributeHelper;
    private PmVersionHelper versionHelper;

    public PmStateHelper getStateHelper() {
        return stateHelper;
    }

    public PmAttributeHelper getAttributeHelper() {
        return attributeHelper;
    }

    public PmVersionHelper getVersionHelper() {
        return versionHelper;
    }

    public void setStateHelper(PmStateHelper helper) {
        this.stateHelper = helper;
    }

    public void setAttributeHelper(PmAttributeHelper helper) {
        this.attributeHelper = helper;
    }

    public void setVersionHelper(PmVersionHelper helper) {
        this.versionHelper = helper;
    }
}
