/*
 * Declares the module deployment contract: deploy with a redeploy flag, undeploy, enableModule and
 * isModuleEnabled, and queries for deployed modules by name, by name and version, or over all
 * deployed modules. Every method takes a PmContext first. The group-based queries, the
 * singleton-group redeploy and the spec-based deploy overload are deprecated.
 */
package com.tibco.pvm.system.manager;

import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.system.manager.specs.PmDeploymentSpec;

import java.util.List;

public interface PmDeploymentManager {
    /**
     * Deprecated; the spec it takes comes from PmManagerSpecs.newDeploymentSpec, which wraps a
     * single module, so the PmModule overload below takes the same input directly.
     */
    @Deprecated
    void deployModule(PmContext ctx, PmDeploymentSpec moduleTemplates,
            boolean redeploy);

    void deployModule(PmContext ctx, PmModule m, boolean redeploy);

    void undeployModule(PmContext ctx, PmModule m);

    void enableModule(PmContext ctx, PmModule m, boolean d);

    boolean isModuleEnabled (PmContext ctx, PmModule m);

    boolean isDeployed(PmContext ctx, PmModule module);

    PmModule getDeployedModule(PmContext ctx, String name, Integer version);

    List<PmModule> getDeployedModuleVersions(PmContext ctx, String name);

    List<PmModule> getDeployedModules(PmContext ctx, boolean enabledOnly);

    List<PmModule> findDeployedModulesByName(PmContext ctx, String name);

    @Deprecated
    List<PmGroup> getDeployedToGroups(PmContext ctx, PmModule module);

    @Deprecated
    boolean isDeployedTo(PmContext ctx, PmGroup r, PmModule template);

    @Deprecated
    void redeployAllFromSingletonGroup(PmContext ctx);
}
