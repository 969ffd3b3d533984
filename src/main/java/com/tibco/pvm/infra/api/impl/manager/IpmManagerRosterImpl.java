/*
 * Exposes the session's deployment, module, application, process instance and resource managers
 * through the manager roster interface. Each getter forwards to the session given at construction,
 * so nothing is cached here and every result is whatever the session supplies at call time.
 */
package com.tibco.pvm.infra.api.impl.manager;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.session.PmSession;
import com.tibco.pvm.system.manager.PmApplicationManager;
import com.tibco.pvm.system.manager.PmDeploymentManager;
import com.tibco.pvm.system.manager.PmManagerRoster;
import com.tibco.pvm.system.manager.PmModuleManager;
import com.tibco.pvm.system.manager.PmProcessInstanceManager;
import com.tibco.pvm.system.manager.PmResourceManager;

@Deprecated
public class IpmManagerRosterImpl  implements PmManagerRoster {
    private PmSession session;

    public IpmManagerRosterImpl(PmSession session) {
        this.session = session;
    }

    public PmDeploymentManager getDeploymentManager() {
        return session.getDeploymentManager();
    }
    
    public PmModuleManager getModuleManager() {
        return session.getModuleManager();
    }

    public PmApplicationManager getPmApplicationManager() {
        return session.getApplicationManager();
    }

    /**
     * Always asks for the persistent execution mode, so this roster never hands out the in-memory
     * process instance manager that the session returns for other modes.
     */
    public PmProcessInstanceManager getProcessInstanceManager() {
        return session.getProcessInstanceManager(PmExecMode.PERSISTENT);
    }

    public PmResourceManager getResourceManager() {
        return session.getResourceManager();
    }

}
