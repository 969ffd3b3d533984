/*
 * Declares the module persistence operations that IpmModuleManagerImpl calls, either directly or
 * inside its transaction runner.
 */
package com.tibco.pvm.infra.system.manager.store;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.util.IpmStore;

import java.util.List;

public interface IpmModuleStore extends IpmStore
{
    PmModule createModule(PmContext context, PmObjectType moduleType, String name);

    PmModule createNewModuleVersion(PmContext context, String moduleName);

    /**
     * The manager passes the version unchanged, so implementations may receive null.
     */
    PmModule getModule(PmContext context, String name, Integer version);

    /**
     * getModuleVersions and getAllModules take no context, unlike the other module queries.
     */
    List<PmModule> getModuleVersions(String name);

    List<PmModule> getAllModules();

    List<PmModule> findByName(PmContext context, String namePattern);

    void delete(PmContext context, PmModule module);

    List<PmModule> getUnfinalizedModules(PmContext context);
}
