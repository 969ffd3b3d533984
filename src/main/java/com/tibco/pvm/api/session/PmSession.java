/*
 * Declares the session from which PmContext instances are created. It also hands out the system
 * context and the data, object and service catalogs. It gives access to the application,
 * deployment, module and resource managers, and to process instance managers chosen by execution
 * mode.
 */
package com.tibco.pvm.api.session;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.data.sys.PmDataSystemCatalog;
import com.tibco.pvm.api.obj.sys.PmObjectSystemCatalog;
import com.tibco.pvm.system.PmSysContext;
import com.tibco.pvm.system.manager.PmApplicationManager;
import com.tibco.pvm.system.manager.PmDeploymentManager;
import com.tibco.pvm.system.manager.PmModuleManager;
import com.tibco.pvm.system.manager.PmProcessInstanceManager;
import com.tibco.pvm.system.manager.PmResourceManager;
import com.tibco.pvm.system.util.service.PmServiceCatalog;

public interface PmSession
{
    public PmContext newContext();
    
    public PmSysContext getSysContext();
    
    public PmDataSystemCatalog getDataSystemCatalog();
    
    public PmObjectSystemCatalog getObjectSystemCatalog();
    
    public PmServiceCatalog getServiceCatalog();
    
    public PmApplicationManager getApplicationManager();
    
    public PmDeploymentManager getDeploymentManager();
    
    public PmModuleManager getModuleManager();
    
    /**
     * Unlike the other managers, this one is picked by execution mode, so the caller must name the
     * mode it runs under.
     */
    public PmProcessInstanceManager getProcessInstanceManager(PmExecMode execMode);
    
    public PmResourceManager getResourceManager();
    
    /**
     * Get the {@link PmGroup} this session was created under.
     * <p>
     * @return The session's group.
     */
    @Deprecated
    public PmGroup getGroup();
}
