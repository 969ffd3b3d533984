package com.tibco.pvm.system.manager.specs;

import com.tibco.pvm.api.PmModule;

/**
 * Specification of a module to be deployed through the
 * {@link com.tibco.pvm.system.manager.PmDeploymentManager}.
 */
@Deprecated
public interface PmDeploymentSpec {

    /**
     * This returns the module the spec was built with. It is never null for specs from
     * PmManagerSpecs.
     */
    public PmModule getModule();
}
