package com.tibco.pvm.infra.system.manager.store;

import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.util.IpmStore;

import java.util.List;

/**
 * Records which deployment groups modules are deployed to.
 */
public interface IpmDeploymentStore extends IpmStore
{
    /**
     * Deploys a module
     * 
     * @param context
     * @param module
     * @param isActive
     */
    void deployModule(PmContext context, PmModule module, boolean isActive);

    /**
     * Undeploys a module
     * 
     * @param context
     * @param module
     */
    void undeployModule(PmContext context, PmModule module);

    /**
     * Return the deployment groups that the specified module has been deployed to.
     * 
     * @param context
     * @param module
     * @return the deployment groups of the module
     */
    List<PmGroup> getDeploymentGroups(PmContext context, PmModule module);

    /**
     * Determine if a module has been deployed
     * 
     * @param context
     * @param module
     * @return true if the module has been deployed, false otherwise
     */
    boolean isDeployedTo(PmContext context, PmModule module);
}
