/*
 * Acts as the session: it builds contexts and hands out the system's catalogs and managers. Each
 * catalog or manager is fetched from the system context's bean accessor on its first request and
 * cached in a field, so later calls return the same instance. Contexts made here share this
 * session and its system context, and IpmContextImpl asks the session for its service catalog.
 */
package com.tibco.pvm.infra.api.impl.session;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.data.sys.PmDataSystemCatalog;
import com.tibco.pvm.api.obj.sys.PmObjectSystemCatalog;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.session.PmSession;
import com.tibco.pvm.system.PmSysContext;
import com.tibco.pvm.system.manager.PmApplicationManager;
import com.tibco.pvm.system.manager.PmDeploymentManager;
import com.tibco.pvm.system.manager.PmModuleManager;
import com.tibco.pvm.system.manager.PmProcessInstanceManager;
import com.tibco.pvm.system.manager.PmResourceManager;
import com.tibco.pvm.system.util.service.PmServiceCatalog;

public final class IpmSessionImpl implements PmSession {
    /**
     * Shared with every context this session creates; it supplies the bean accessor used for all
     * lookups below.
     */
    private final IpmSysContextImpl sysContext;
    /**
     * This field and the ones below stay null until their getter first runs.
     */
    private PmDataSystemCatalog dataSystemCatalog;
    private PmObjectSystemCatalog objectSystemCatalog;
    private PmServiceCatalog serviceCatalog;
    private PmApplicationManager applicationManager;
    private PmDeploymentManager deploymentManager;
    private PmModuleManager moduleManager;
    private PmProcessInstanceManager inMemProcessInstanceManager;
    private PmProcessInstanceManager persistProcessInstanceManager;
    private PmResourceManager resourceManager;

    public IpmSessionImpl(IpmSysContextImpl sysContext) {
        this.sysContext = sysContext;
    }

    @Override
    public PmContext newContext() {
        // A new context per call, each resolving its own beans in its constructor.
        return new IpmContextImpl(this, sysContext);
    }

    @Deprecated
    public PmGroup getGroup() {
        return sysContext.getGroup();
    }

    public PmSysContext getSysContext() {
        return sysContext;
    }
    
    @Override
    public PmDataSystemCatalog getDataSystemCatalog() {
        // The null check doubles as the "not loaded yet" marker, so a lookup is made only while
        // the field is still null.
        if (dataSystemCatalog == null) {
            dataSystemCatalog = sysContext.getBeanAccessor().getBean("pvm-catalog-dataSystem", PmDataSystemCatalog.class);
        }
        return dataSystemCatalog;
    }

    @Override
    public PmObjectSystemCatalog getObjectSystemCatalog() {
        if (objectSystemCatalog == null) {
            objectSystemCatalog = sysContext.getBeanAccessor().getBean("pvm-catalog-objectSystem", PmObjectSystemCatalog.class);
        }
        return objectSystemCatalog;
    }

    @Override
    public PmServiceCatalog getServiceCatalog() {
        if (serviceCatalog == null) {
            // IpmContextImpl.getService goes through this catalog on every call, so the first
            // service request triggers this lookup.
            serviceCatalog = sysContext.getBeanAccessor().getBean("pvm-manager-services", PmServiceCatalog.class);
        }
        return serviceCatalog;
    }

    @Override
    public PmApplicationManager getApplicationManager() {
        if (applicationManager == null) {
            applicationManager = sysContext.getBeanAccessor().getBean("pvm-manager-application", PmApplicationManager.class);
        }
        return applicationManager;
    }

    @Override
    public PmDeploymentManager getDeploymentManager() {
        if (deploymentManager == null) {
            deploymentManager = sysContext.getBeanAccessor().getBean("pvm-manager-deployment", PmDeploymentManager.class);
        }
        return deploymentManager;
    }

    @Override
    public PmModuleManager getModuleManager() {
        if (moduleManager == null) {
            moduleManager = sysContext.getBeanAccessor().getBean("pvm-manager-module", PmModuleManager.class);
        }
        return moduleManager;
    }

    @Override
    public PmProcessInstanceManager getProcessInstanceManager(PmExecMode execMode) {
        // Only PERSISTENT selects the persistent manager; any other mode, including null, falls to
        // the in-memory branch.
        if (execMode == PmExecMode.PERSISTENT) {
            if (persistProcessInstanceManager == null) {
                // The two modes use separate bean names and separate cache fields, so each is
                // loaded on its own first request.
                persistProcessInstanceManager = sysContext.getBeanAccessor().getBean("pvm-manager-persist-processInstance", PmProcessInstanceManager.class);
            }
            return persistProcessInstanceManager;
        } else {
            if (inMemProcessInstanceManager == null) {
                inMemProcessInstanceManager = sysContext.getBeanAccessor().getBean("pvm-manager-inmem-processInstance", PmProcessInstanceManager.class);
            }
            return inMemProcessInstanceManager;
        }
    }

    @Override
    public PmResourceManager getResourceManager() {
        if (resourceManager == null) {
            resourceManager = sysContext.getBeanAccessor().getBean("pvm-manager-resource", PmResourceManager.class);
        }
        return resourceManager;
    }
}
