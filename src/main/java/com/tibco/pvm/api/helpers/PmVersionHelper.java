package com.tibco.pvm.api.helpers;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.helpers.specs.PmVersionSpec;
import com.tibco.pvm.api.session.PmContext;

import java.util.List;

/**
 * See {@link PmRuntimeHelpers}.
 */
public interface PmVersionHelper {

    /**
     * Finds the process module regarding a specified version.
     *
     * @param context     context instance handle
     * @param moduleName  name of the process module
     * @param versionSpec version settings
     * @return the matching version of the process module or null
     */
    PmModule findLatestModule(PmContext context, String moduleName, PmVersionSpec versionSpec);

    /**
     * Finds the process modules regarding a specified version.
     *
     * @param context     context instance handle
     * @param moduleName  name regex of the process module
     * @param versionSpec version settings
     * @return the matching version of the process modules or empty list
     */
    List<PmModule> findModules(PmContext context, String moduleName, PmVersionSpec versionSpec);

    /**
     * Gets the latest version of the specified process definition with regard to the specified version settings.<br>
     * If the given version attribute is not indexed by the given process module, the process definition version
     * "System.Version" integer value is implicitly used if the given moduleName and/or the definitionName both
     * matches their respective prefixes.
     *
     * @param context        context instance handle
     * @param modulePrefix   match if the module name starts with this prefix
     * @param definitionName match the process definitionName exactly
     * @param versionSpec    version and range condition
     * @return latest matching definition else null
     */
    PmProcessDefinition findLatestDefinition(
        PmContext context,
        String modulePrefix,
        String definitionName,
        PmVersionSpec versionSpec);

}
