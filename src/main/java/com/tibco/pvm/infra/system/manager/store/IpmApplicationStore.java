/*
 * Declares the application persistence operations that IpmApplicationManagerImpl delegates to.
 */
package com.tibco.pvm.infra.system.manager.store;

import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.util.IpmStore;

import java.util.List;

/**
 * Underlying persistence store for applications
 * 
 */
public interface IpmApplicationStore extends IpmStore
{
    PmApplication getApplication(PmContext context, String name);

    List<PmApplication> getApplications();

    List<PmApplication> findApplicationsByName(String namePattern);

    PmApplication createApplication(PmContext context, String appName);

    /**
     * The name comes before the context here; IpmApplicationManagerImpl passes -1 as moduleId when
     * it has no reference module.
     */
    PmApplication createApplication(String appName, PmContext context, long moduleId);

    /**
     * appId is a primary id, as passed by the manager's deleteApplication.
     */
    void deleteApplication(PmContext context, long appId);
}
