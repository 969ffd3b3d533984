/*
 * Forwards application requests to an IpmApplicationStore, turning API objects into the primary
 * ids the store expects. Where the matching store method takes no context, the context is dropped.
 */
package com.tibco.pvm.infra.system.manager;

import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.manager.store.IpmApplicationStore;
import com.tibco.pvm.system.manager.PmApplicationManager;

import java.util.List;

public class IpmApplicationManagerImpl implements PmApplicationManager
{

    IpmApplicationStore applicationStore;

    /**
     * Leaves applicationStore null, so the field must be assigned before any other method runs.
     */
    public IpmApplicationManagerImpl()
    {

    }

    public IpmApplicationManagerImpl(IpmApplicationStore applicationStore)
    {
        this.applicationStore = applicationStore;
    }

    @Override
    public PmApplication getApplication(PmContext context, String name)
    {
        return applicationStore.getApplication(context, name);
    }

    @Override
    public List<PmApplication> getApplications(PmContext context)
    {
        return applicationStore.getApplications();
    }

    @Override
    public List<PmApplication> findApplicationsByName(PmContext context, String appNamePattern)
    {
        return applicationStore.findApplicationsByName(appNamePattern);
    }

    @Override
    public PmApplication createApplication(PmContext context, final String name, final PmModule referenceModule)
    {

        // A null reference module maps to -1, otherwise the module id's primary id is used; for
        // example, a module whose primary id is 7 sends 7 to the store.
        final long moduleId = referenceModule == null ? -1l : referenceModule.getId().getPrimaryId();
        return applicationStore.createApplication(name, context, moduleId);
    }

    @Override
    public void deleteApplication(PmContext context, final PmApplication application)
    {
        // The application must be non-null, and only its primary id reaches the store.
        applicationStore.deleteApplication(context, application.getId().getPrimaryId());
    }

}
