/*
 * Declares the module lifecycle contract: lookup by name and version, listing, name search,
 * unfinalized listing, creation from an object type, new versions by name, deletion, and the
 * isActive and canBeDeleted checks, all scoped by a PmContext.
 */
package com.tibco.pvm.system.manager;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;

import java.util.List;

public interface PmModuleManager {
    PmModule getModule(PmContext ctx, String name, Integer version);

    List<PmModule> getModules(PmContext ctx);

    List<PmModule> getModuleVersions(PmContext ctx, String name);

    List<PmModule> findModulesByName(PmContext ctx, String name);

    List<PmModule> getUnfinalizedModules(PmContext ctx);

    PmModule createModule(PmContext ctx, PmObjectType objectType, String name);

    PmModule createNewModuleVersion(PmContext ctx, String name);

    void deleteModule(PmContext ctx, PmModule toDelete);

    boolean isActive(PmContext ctx, PmModule module);

    boolean canBeDeleted(PmContext ctx, PmModule module);

    /**
     * Deprecated overload that also takes a reference module; the name-only createNewModuleVersion
     * above is the non-deprecated form.
     */
    @Deprecated
    PmModule createNewModuleVersion(PmContext ctx, String name,
            PmModule reference);
}
