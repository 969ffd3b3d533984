/*
 * Contract for reading and writing string values under a key, scoped by a group and a module.
 */
package com.tibco.pvm.infra.api.impl.util;

import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.PmModule;

public interface IpmSharedDataProvider {
    public String getSharedData(PmGroup group, PmModule module, String key);
    public void setSharedData(PmGroup group, PmModule module, String key, String value);
}
