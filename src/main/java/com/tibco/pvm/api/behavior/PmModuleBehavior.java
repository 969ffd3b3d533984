package com.tibco.pvm.api.behavior;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;

/**
 * Behaviour required by PM modules.
 */
public interface PmModuleBehavior extends PmBaseBehavior {
    /**
     * Notification that the module has been deployed.
     *
     * @param    context                the PM session specific context.
     * @param    module                the module that has been deployed.
     */
    public void onDeploy(PmContext context, PmModule module);
    /**
     * Notification that the module has been undeployed.
     *
     * @param    context                the PM session specific context.
     * @param    module                the module that has been undeployed.
     */
    public void onUndeploy(PmContext context, PmModule module);
}
