/*
 * Deploys modules by compiling a module and each of its process definitions, storing the compiled
 * results in the module store with deployed and enabled flags, and answering deployment queries
 * from that store. Modules handed back to callers come from the definition cache, looked up by the
 * module id the store records. Deploying and undeploying require the caller to hold its group
 * lock, while enable calls and the enabled query instead require the store to record the module as
 * deployed. The deprecated group-based methods answer for the caller's own group only.
 */
package com.tibco.pvm.im.system.manager;

import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.behavior.PmModuleBehavior;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.internal.PmRegExUtil;
import com.tibco.pvm.im.api.ImDefProcess;
import com.tibco.pvm.im.api.ImModule;
import com.tibco.pvm.im.util.ImModuleInfo;
import com.tibco.pvm.im.util.ImObjectCompiler;
import com.tibco.pvm.im.util.store.ImModuleStore;
import com.tibco.pvm.infra.support.cache.IpmDefCache;
import com.tibco.pvm.infra.support.compiled.IpmCompiledModule;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;
import com.tibco.pvm.system.manager.PmDeploymentManager;
import com.tibco.pvm.system.manager.specs.PmDeploymentSpec;
import com.tibco.pvm.system.util.exceptions.PmSystemException;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class ImDeploymentManager implements PmDeploymentManager {
    private final IpmDefCache defCache;
    private final ImModuleStore moduleStore;
    private final ImObjectCompiler compiler;

    public ImDeploymentManager(IpmDefCache defCache, ImModuleStore moduleStore, IpmSerializerRegistry serializerRegistry) {
        this.defCache = defCache;
        this.moduleStore = moduleStore;
        this.compiler = new ImObjectCompiler(serializerRegistry);
    }

    /**
     * @deprecated use {@link #deployModule(PmContext context, PmModule module, boolean enabled)} instead
     */
    @Deprecated
    @Override
    public void deployModule(PmContext context, PmDeploymentSpec deploymentSpec, boolean enabled) {
        PmJavaUtil.nonNullParam(deploymentSpec, "deploymentSpec");
        deployModule(context, deploymentSpec.getModule(), enabled);
    }

    @Override
    public void deployModule(PmContext context, PmModule module, boolean enabled) {
        PmGroup group = context.getGroup();
        // The lock check comes before argument checks, so a call without the lock reports the lock
        // error even when the module is null.
        if (!group.haveLock(context)) {
            throw new IllegalStateException("Must have the group lock in order to deploy modules");
        }
        PmJavaUtil.nonNullParam(module, "module");
        final ImModule moduleToDeploy = (ImModule) module;
        // Duplicate ids are rejected before any compilation work is done.
        if (moduleStore.moduleExists(moduleToDeploy.getPrimaryId())) {
            throw new IllegalArgumentException("Module already deployed");
        }
        // The module is compiled first and then each definition in getDefinitions order; the cast
        // requires every definition to be an ImDefProcess, or a ClassCastException stops
        // deployment before anything is stored.
        IpmCompiledModule cmpModule = compiler.compileModule(context, moduleToDeploy);
        List<PmProcessDefinition> processDefs = moduleToDeploy.getDefinitions(context);
        List<IpmCompiledProcess> cmpProcesses = new ArrayList<IpmCompiledProcess>(processDefs.size());
        for (PmProcessDefinition definition: processDefs) {
            cmpProcesses.add(compiler.compileProcess(context, (ImDefProcess)definition));
        }
        // The store records the compiled module and processes, then the deployed flag is set, then
        // the module object itself is marked, so onDeploy below runs only after all three record
        // the deployment.
        moduleStore.storeModule(context, cmpModule, cmpProcesses, enabled);
        moduleStore.deployed(module.getId().getPrimaryId(), true);
        moduleToDeploy.markAsDeployed();
        PmModuleBehavior moduleBehavior = (PmModuleBehavior) moduleToDeploy.getObjectType(context).getBehavior();
        // A behavior is optional; when present it receives the module looked up from the
        // definition cache by the compiled module's id, not the module that was passed in.
        if (moduleBehavior != null) {
        	moduleBehavior.onDeploy(context, this.defCache.getModule(cmpModule.getPrimaryId()));
        }
    }

    @Override
    public void undeployModule(PmContext context, PmModule module) {
        PmGroup group = context.getGroup();
        if (! group.haveLock(context)) {
            throw new IllegalStateException("Must have the group lock in order to undeploy modules");
        }
        PmJavaUtil.nonNullParam(module, "module");
        // Only the deployed flag is cleared; the stored compiled module and its enabled flag are
        // left as they were.
        moduleStore.deployed(module.getId().getPrimaryId(), false);
    }

    @Deprecated
    @Override
	public void redeployAllFromSingletonGroup(PmContext context) {
		// no-op
	}

    /**
     * @deprecated use {@link #isDeployed(PmContext context, PmModule module)} instead
     */
    @Deprecated
    @Override
	public boolean isDeployedTo(PmContext context, PmGroup group, PmModule module) {
        return isDeployed(context, module);
    }

    @Override
    public void enableModule(PmContext context, PmModule module, boolean enabled) {
        PmJavaUtil.nonNullParam(module, "module");
        long moduleId = module.getId().getPrimaryId();
        ImModuleInfo moduleInfo = moduleStore.getModule(moduleId);
        // A module the store knows but which is not deployed is rejected the same way as one it
        // does not know.
        if (moduleInfo == null || !moduleInfo.isDeployed()) {
            String moduleName = module.getName(context);
            // 100301: module is not deployed
            throw new PmSystemException(100301, new Object[]{null, moduleName}, null);
        }
        moduleStore.enableModule(moduleId, enabled);
    }

    @Override
    public boolean isModuleEnabled(PmContext context, PmModule module) {
        PmJavaUtil.nonNullParam(module, "module");
        ImModuleInfo moduleInfo = moduleStore.getModule(module.getId().getPrimaryId());
        if (moduleInfo == null || !moduleInfo.isDeployed()) {
            String moduleName = module.getName(context);
            throw new PmSystemException(100301, new Object[]{null, moduleName}, null);
        }
        // Reached only for deployed modules, so the enabled flag is never reported for an
        // undeployed module.
        return moduleInfo.enabled;
    }

    @Override
    public PmModule getDeployedModule(PmContext context, String moduleName, Integer version) {
        PmJavaUtil.nonNullParam(moduleName, "name");
        ImModuleInfo moduleInfo;
        // With no version, only the store's latest version is checked: if versions 1 and 2 exist
        // and only 1 is deployed, the result is null rather than version 1.
        if (version == null) {
            moduleInfo = moduleStore.getLatestModuleVersion(moduleName);
        } else {
            moduleInfo = moduleStore.getModule(moduleName, version);
        }
        return moduleInfo != null && moduleInfo.isDeployed() ? this.defCache.getModule(moduleInfo.id) : null;
    }

    @Override
    public List<PmModule> getDeployedModuleVersions(PmContext context, String moduleName) {
        PmJavaUtil.nonNullParam(moduleName, "name");
        List<PmModule> modules = new ArrayList<PmModule>();
        List<ImModuleInfo> moduleInfos = moduleStore.getModules(moduleName);
        for (ImModuleInfo moduleInfo : moduleInfos) {
            // Every stored version of the name is considered, and undeployed ones are left out of
            // the result.
            if (moduleInfo.isDeployed()) {
                modules.add(this.defCache.getModule(moduleInfo.id));
            }
        }
        return modules;
    }

    @Override
    public List<PmModule> getDeployedModules(PmContext context, boolean onlyLatestVersion) {
        List<PmModule> modules = new ArrayList<PmModule>();
        // Latest-only mode skips a name whose latest version is undeployed, even if an older
        // version of it is deployed.
        if (onlyLatestVersion) {
            List<ImModuleInfo> latestVersions = moduleStore.getLatestModuleVersions();
            for (ImModuleInfo version: latestVersions) {
                if (version.isDeployed()) {
                    modules.add(this.defCache.getModule(version.id));
                }
            }
            return modules;
        } else {
            // Without the latest-only filter, every deployed version of every module is returned.
            Collection<ImModuleInfo> allModules = moduleStore.getAllModules();
            for (ImModuleInfo module: allModules) {
                if (module.isDeployed()) {
                    modules.add(this.defCache.getModule(module.id));
                }
            }
            return modules;
        }
    }

    @Override
    public List<PmModule> findDeployedModulesByName(PmContext context, String moduleNamePattern) {
        PmJavaUtil.nonNullParam(moduleNamePattern, "namePattern");
        Pattern regex = PmRegExUtil.createJavaPattern(moduleNamePattern);
        List<PmModule> moduleList = new ArrayList<PmModule>();
        // Matching runs only against each name's latest version, so an undeployed latest version
        // hides earlier deployed versions from the result.
        List<ImModuleInfo> moduleInfos = moduleStore.getLatestModuleVersions();
        for (ImModuleInfo moduleInfo : moduleInfos) {
            if (moduleInfo.isDeployed()) {
                boolean matches;
                // With no pattern from the utility, the module name must equal the pattern text
                // exactly.
                if (regex == null) {
                    matches = moduleInfo.name.equals(moduleNamePattern);
                } else {
                    matches = regex.matcher(moduleInfo.name).matches();
                }
                if (matches) {
                    moduleList.add(this.defCache.getModule(moduleInfo.id));
                }
            }
        }
        return moduleList;
    }

	@Override
	public boolean isDeployed(PmContext context, PmModule module) {
    	ImModuleInfo info = moduleStore.getModule(module.getId().getPrimaryId());
    	// Both a store record and its deployed flag are needed for true.
    	if (info != null && info.isDeployed()) {
            return true;
    	}
        return false;
	}

    @Deprecated
    @Override
	public List<PmGroup> getDeployedToGroups(PmContext context, PmModule module) {
        PmJavaUtil.nonNullParam(module, "module");
    	ImModuleInfo info = moduleStore.getModule(module.getId().getPrimaryId());
    	if (info != null && info.isDeployed()) {
            // The only group ever reported is the caller's own group, returned as a one-element
            // list.
            return Arrays.asList(context.getGroup());
    	}
        return Collections.emptyList();
	}
}
