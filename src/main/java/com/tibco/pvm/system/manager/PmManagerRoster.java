package com.tibco.pvm.system.manager;

/**
 * The PmManagerRoster is the access point and container for all the manager
 * interfaces offered by PVM. Each manager provides some functions needed to
 * manage PVM components.
 */
@Deprecated
public interface PmManagerRoster {

    /**
     * This roster is deprecated, so new code should not add managers to it.
     */
    public PmModuleManager getModuleManager();

    public PmDeploymentManager getDeploymentManager();

    public PmProcessInstanceManager getProcessInstanceManager();

    public PmApplicationManager getPmApplicationManager();

    public PmResourceManager getResourceManager();

}
