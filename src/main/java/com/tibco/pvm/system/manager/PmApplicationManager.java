/*
 * Declares the application contract: create one from a name and a default module, fetch one by
 * name, list all, search by name, and delete one, each call scoped by a PmContext.
 */
package com.tibco.pvm.system.manager;

import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;

import java.util.List;

public interface PmApplicationManager {

    PmApplication createApplication(PmContext ctx, String name,
            PmModule defaultModule);

    PmApplication getApplication(PmContext ctx, String name);

    List<PmApplication> getApplications(PmContext ctx);

    List<PmApplication> findApplicationsByName(PmContext ctx, String name);

    void deleteApplication(PmContext ctx, PmApplication app);

}
