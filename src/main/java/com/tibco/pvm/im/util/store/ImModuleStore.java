package com.tibco.pvm.im.util.store;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.util.ImModuleInfo;
import com.tibco.pvm.infra.support.compiled.IpmCompiledModule;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.support.compiled.util.IpmCompiledObjectLoader;

import java.util.Collection;
import java.util.List;

public interface ImModuleStore
        extends IpmCompiledObjectLoader
{

    /**
     * Stores a compiled module with its process definitions; enableModule sets its initial enabled
     * state.
     */
    public void storeModule(PmContext context, IpmCompiledModule compiledModule,
            List<IpmCompiledProcess> compiledDefProcesses, boolean enableModule);

    /**
     * Delete a module and its definitions.
     * Behavior when the module doesn't exist is unspecified.
     * @param moduleId
     */
    public void deleteModule(long moduleId);

    /**
     * True while the module id is stored and not deleted.
     */
    public boolean moduleExists(long moduleId);




    /**
     * Return a module.
     * @param moduleId
     * @return {@link com.tibco.pvm.im.util.ImModuleInfo}, or null if the module doesn't exist.
     */
    public ImModuleInfo getModule(long moduleId);

    /**
     * Return all modules
     * @return an unmodifiable collection of all module infos
     */
    public Collection<ImModuleInfo> getAllModules();

    /**
     * Return the latest version of every module
     * @return a list of the latest version of each module.
     *          Every name-module combination is unique, no two modules have the same name.
     */
    public List<ImModuleInfo> getLatestModuleVersions();

    /**
     * Return the latest version of the named module.
     * @param moduleName
     * @return ImModuleInfo if exists, otherwise null.
     */
    public ImModuleInfo getLatestModuleVersion(String moduleName);

    /**
     * Return the list of modules with the given name.
     * @param moduleName
     * @return Empty list if no modules, otherwise the modules of any version with that name
     */
    public List<ImModuleInfo> getModules(String moduleName);

    /**
     * Return the module with the given name and version
     * @param moduleName
     * @param version
     * @return the module, or null if it doesn't exist
     */
    public ImModuleInfo getModule(String moduleName, int version);

    /**
     * Enable or disable the specified module
     * @param moduleId
     * @param enabled true to enable, false to disable
     */
    public void enableModule(long moduleId, boolean enabled);

    /**
     * Deploy or un-deploy the specified module
     * @param id
     * @param deployed true to deploy, false to un-deploy or move to the undeployed state
     */
    public void deployed(long id, boolean deployed);

}
