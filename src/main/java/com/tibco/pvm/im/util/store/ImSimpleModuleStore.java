/*
 * Keeps modules and their compiled objects in four in-memory maps: module info by id, version
 * lists by module name, compiled modules by id, and compiled processes by primary id. storeModule
 * first checks that every process belongs to the module and then writes to all four maps.
 * deleteModule removes the module's entries and uses the compiled module's definition map to find
 * which process entries to drop. Every public method is synchronized on the store, so each call
 * sees and leaves the maps in a consistent state.
 */
package com.tibco.pvm.im.util.store;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.util.ImModuleInfo;
import com.tibco.pvm.infra.support.compiled.IpmCompiledModule;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImSimpleModuleStore
        implements ImModuleStore
{

    private final Map<Long, ImModuleInfo> modulesById;
    /**
     * Each per-name list holds the stored versions in insertion order; deleteModule removes the
     * key once its list is empty, so a key that is present has at least one entry.
     */
    private final Map<String, List<ImModuleInfo>> moduleVersionsByName;

    private final Map<Long, IpmCompiledModule> compiledModules = new HashMap<Long, IpmCompiledModule>();
    private final Map<Long, IpmCompiledProcess> compiledProcesses;

    public ImSimpleModuleStore() {
        this.modulesById = new HashMap<Long, ImModuleInfo>();
        this.compiledProcesses = new HashMap<Long, IpmCompiledProcess>();
        this.moduleVersionsByName = new HashMap<String, List<ImModuleInfo>>();
    }

    public synchronized void storeModule(PmContext context,
                                         IpmCompiledModule compiledModule,
                                         List<IpmCompiledProcess> compiledDefProcesses, boolean enableModule)
    {
        PmJavaUtil.nonNullParam(compiledModule, "module");
        PmJavaUtil.nonNullParam(compiledDefProcesses, "compiledDefProcesses");
        for (IpmCompiledProcess procdef : compiledDefProcesses) {
            // The whole call is rejected before any map is touched. For example, a process owned
            // by 7 that is stored with module 5 throws, and nothing is stored.
            if (procdef.getId().getOwnerId() != compiledModule.getPrimaryId()) {
                throw new IllegalStateException(String.format("A definition being stored with Module[%s] belongs to Module[%s]", compiledModule.getPrimaryId(), procdef.getId().getOwnerId()));
            }
        }

        ImModuleInfo moduleInfo = new ImModuleInfo(compiledModule.getPrimaryId(), compiledModule.getName(), compiledModule.getVersion(), enableModule, true);

        // Storing an id that is already present replaces the map entries but appends a second
        // entry to the name's version list; deleteModule's loop later removes every entry with
        // that id.
        this.modulesById.put(moduleInfo.id, moduleInfo);
        this.compiledModules.put(compiledModule.getPrimaryId(), compiledModule);
        List<ImModuleInfo> versions = this.moduleVersionsByName.get(moduleInfo.name);
        if (versions == null) {
            versions = new ArrayList<ImModuleInfo>();
            this.moduleVersionsByName.put(moduleInfo.name, versions);
        }
        versions.add(moduleInfo);

        for (IpmCompiledProcess ipmCompiledProcess : compiledDefProcesses) {
            // Processes are keyed by their own primary id, which is the key loadCompiledProcess
            // looks up.
            this.compiledProcesses.put(ipmCompiledProcess.getPrimaryId(), ipmCompiledProcess);
        }
    }

    public synchronized void deleteModule(long moduleId) {
        ImModuleInfo moduleInfo = modulesById.remove(moduleId);
        IpmCompiledModule compiledModule = compiledModules.remove(moduleId);

        if (moduleInfo != null) {
            List<ImModuleInfo> versions = this.moduleVersionsByName.get(moduleInfo.name);

            // Removes every entry with this id.
            Iterator<ImModuleInfo> itr = versions.iterator();
            while (itr.hasNext()) {
                ImModuleInfo version = itr.next();
                if (version.id == moduleId) {
                    itr.remove();
                }
            }

            if (versions.isEmpty()) {
                this.moduleVersionsByName.remove(moduleInfo.name);
            }

        }

        if (compiledModule != null) {
            // The definition map's values serve as process keys, and only those entries are
            // removed from compiledProcesses.
            Collection<Long> processIds = compiledModule.getDefinitionMap().values();
            for (Long id : processIds) {
                compiledProcesses.remove(id);
            }
        }

    }

    public synchronized boolean moduleExists(long moduleId) {
        return this.modulesById.containsKey(moduleId);
    }

    @Override
    public synchronized IpmCompiledModule loadCompiledModule(PmContext context, long id) {
        return compiledModules.get(id);
    }

    @Override
    public synchronized IpmCompiledProcess loadCompiledProcess(PmContext context, long id) {
        return compiledProcesses.get(id);
    }

    public synchronized ImModuleInfo getModule(long moduleId) {
        return this.modulesById.get(moduleId);
    }

    public synchronized Collection<ImModuleInfo> getAllModules() {
        // A read-only snapshot taken under the store lock.
        return Collections.unmodifiableCollection(new ArrayList<ImModuleInfo>(this.modulesById.values()));
    }

    public synchronized List<ImModuleInfo> getLatestModuleVersions() {
        // Sized to the number of names, since at most one latest version is added for each name.
        List<ImModuleInfo> result = new ArrayList<ImModuleInfo>(this.moduleVersionsByName.size());
        for (List<ImModuleInfo> moduleInfos : this.moduleVersionsByName.values()) {
            ImModuleInfo moduleInfo = ImModuleInfo.findLatestVersion(moduleInfos);
            if (moduleInfo != null) {
                result.add(moduleInfo);
            }
        }
        return result;
    }

    public synchronized ImModuleInfo getLatestModuleVersion(String moduleName) {

        List<ImModuleInfo> moduleInfos = this.moduleVersionsByName.get(moduleName);
        // An unknown name passes null to findLatestVersion, and its result is returned unchanged.
        return ImModuleInfo.findLatestVersion(moduleInfos);
    }

    public synchronized List<ImModuleInfo> getModules(String moduleName) {
        List<ImModuleInfo> moduleInfos = this.moduleVersionsByName.get(moduleName);
        // The returned list is a copy of the internal one.
        return moduleInfos == null ? Collections.<ImModuleInfo>emptyList() :
               new ArrayList<ImModuleInfo>(moduleInfos);
    }

    public synchronized ImModuleInfo getModule(String moduleName, int version) {
        List<ImModuleInfo> moduleInfos = this.moduleVersionsByName.get(moduleName);
        if (moduleInfos == null) {
            return null;
        }

        // Returns the first entry with a matching version in insertion order, or null if there is
        // none.
        for (ImModuleInfo moduleInfo : moduleInfos) {
            if (moduleInfo.version == version) {
                return moduleInfo;
            }
        }
        return null;
    }


    public synchronized void enableModule(long moduleId, boolean enable) {
        ImModuleInfo moduleInfo = this.modulesById.get(moduleId);
        // Precondition: moduleId must be stored, because the looked-up info is dereferenced
        // directly; deployed instead ignores unknown ids.
        moduleInfo.enabled = enable;
    }

    public synchronized void deployed(long id, boolean deployed) {
        ImModuleInfo moduleInfo = this.modulesById.get(id);
        if (moduleInfo != null) {
            // Changes the shared ImModuleInfo object, so the new flag shows through every map and
            // list that holds it.
            moduleInfo.deployed = deployed;
        }
    }

}
