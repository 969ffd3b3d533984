/*
 * Caches compiled process definitions and compiled modules in two LRU caches of 100 entries each.
 * Each cache is built with a loader object that fetches an entry by its Long id through the
 * compiled-object loader. Setters inject the loader, the module-ready manager, the local-settings
 * manager and the system accessor. init must run after those setters, because it hands their
 * current values to the two loader objects. Clearing a module also evicts the definitions listed
 * in its definition map. Task, link and control lookups fetch the definition first and then index
 * into it with the object id cast to int.
 */
package com.tibco.pvm.infra.support.cache;

import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.session.PmSessionFactory;
import com.tibco.pvm.infra.api.id.IpmDefInfo;
import com.tibco.pvm.infra.support.cache.util.LRUCache;
import com.tibco.pvm.infra.support.cache.util.LRUObjectLoader;
import com.tibco.pvm.infra.support.compiled.IpmCompiledControl;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;
import com.tibco.pvm.infra.support.compiled.IpmCompiledModule;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.infra.support.compiled.util.IpmCompiledObjectLoader;
import com.tibco.pvm.infra.system.util.IpmSysAccessor;
import com.tibco.pvm.infra.util.module.IpmLocalSettingsManager;
import com.tibco.pvm.infra.util.module.IpmModuleReadyManager;

public class IpmDefCacheImpl implements IpmDefCache {
    /**
     * Capacity given to both LRU caches in init.
     */
    public static final int DEFAULT_STATIC_SIZE = 100;

    /**
     * Adapts the compiled-object loader to LRUObjectLoader for process definitions. loadObject
     * casts its argument to Long, so cache keys must be Long ids.
     */
    private static class DefProcessLoader implements LRUObjectLoader {
        private final IpmCompiledObjectLoader loader;
        private final IpmSysAccessor sysAccessor;
        /**
         * Starts as null; getContext fills it on the first load and reuses it for every later
         * load.
         */
        private PmContext context;

        DefProcessLoader(IpmSysAccessor accessor, IpmCompiledObjectLoader loader) {
            this.sysAccessor = accessor;
            this.loader = loader;
        }

        /**
         * When the loader finds no definition, the null is returned to the caller unchanged. A
         * trace line is written only if trace logging is enabled.
         */
        public IpmCompiledProcess loadDefinition(Long key) {
            PmContext context = getContext();
            IpmCompiledProcess definition = loader.loadCompiledProcess(context, key);

            if (context.getSysContext().getLogger().isTraceEnabled()) {
                if (definition==null) {
                    context.getSysContext().getLogger().trace(new StringBuilder("Unable to load Definition: ")
                            .append(key).append(" into cache, object not found").toString());
                } else {
                    context.getSysContext().getLogger().trace(new StringBuilder("Loaded Definition: ")
                            .append(definition.getId()).append(" into cache").toString());
                }
            }

            return definition;
        }

        // Lazily opens a SYSTEM session context used for loading
        private PmContext getContext() {
            if (context==null) {
                PmSessionFactory factory = sysAccessor.getPvmSystem().getSessionFactory();
                context = factory.newSession("SYSTEM", "SYSTEM").newContext();
            }

            return context;
        }

        public Object loadObject(Object o) {
            return loadDefinition((Long)o);
        }
    }

    /**
     * Works like DefProcessLoader but for modules. It also wires each loaded module to the ready
     * manager and to its local settings before returning it.
     */
    private static class ModuleLoader implements LRUObjectLoader {
        private final IpmCompiledObjectLoader loader;
        private final IpmSysAccessor sysAccessor;
        private final IpmModuleReadyManager readyManager;
        private final IpmLocalSettingsManager localSettingsManager;
        private PmContext context;

        ModuleLoader(IpmSysAccessor accessor, IpmCompiledObjectLoader loader, IpmModuleReadyManager readyManager, IpmLocalSettingsManager localSettingsManager) {
            this.sysAccessor = accessor;
            this.loader = loader;
            this.readyManager = readyManager;
            this.localSettingsManager = localSettingsManager;
        }

        public IpmCompiledModule loadModule(Long key) {
            PmContext context = getContext();
            IpmCompiledModule module = loader.loadCompiledModule(context, key);

            // A missing module skips the wiring and comes back as null. For each found module,
            // getLocalSettings is called with true.
            if (module!=null) {
                module.setModuleReadyManager(readyManager);
                module.setLocalSettings(localSettingsManager.getLocalSettings(module, true));
            }

            if (context.getSysContext().getLogger().isTraceEnabled()) {
                if (module==null) {
                    context.getSysContext().getLogger().trace(new StringBuilder("Unable to load Module: ")
                            .append(key).append(" into cache, object not found").toString());
                } else {
                    context.getSysContext().getLogger().trace(new StringBuilder("Loaded Module: ")
                            .append(module.getId()).append(" into cache").toString());
                }
            }

            return module;
        }

        // Lazily opens a SYSTEM session context used for loading
        private PmContext getContext() {
            if (context==null) {
                PmSessionFactory factory = sysAccessor.getPvmSystem().getSessionFactory();
                context = factory.newSession("SYSTEM", "SYSTEM").newContext();
            }

            return context;
        }

        /**
         * Casts the key to Long, so keys of any other type fail with ClassCastException.
         */
        public Object loadObject(Object o) {
            return loadModule((Long)o);
        }
    }

    /**
     * Both caches stay null until init runs, so any getter, contains or clear call made earlier
     * throws NullPointerException.
     */
    private LRUCache<Long,IpmCompiledProcess> processCache;
    private LRUCache<Long,IpmCompiledModule> moduleCache;
    private IpmCompiledObjectLoader compiledObjectLoader;
    private IpmModuleReadyManager moduleReadyManager;
    private IpmLocalSettingsManager localSettingsManager;
    private IpmSysAccessor sysAccessor;

    /**
     * Private, so other classes cannot build an instance with new; a configured instance needs the
     * setters followed by init.
     */
    private IpmDefCacheImpl() {
    }

    /**
     * Reads the injected fields at this moment. A setter called after init does not reach the
     * loaders already built.
     */
    public void init() {
        processCache = new LRUCache<Long,IpmCompiledProcess>(
            new DefProcessLoader(sysAccessor, compiledObjectLoader), DEFAULT_STATIC_SIZE);
        moduleCache = new LRUCache<Long,IpmCompiledModule>(
            new ModuleLoader(sysAccessor, compiledObjectLoader, moduleReadyManager, localSettingsManager),
            DEFAULT_STATIC_SIZE);
    }

    public IpmCompiledModule getModule(long moduleId) {
        return moduleCache.get(moduleId);
    }

    public IpmCompiledProcess getDefinition(long definitionId) {
        return processCache.get(definitionId);
    }

    public boolean containsModule(long moduleId) {
        return moduleCache.containsKey(moduleId);
    }

    public boolean containsDefinition(long definitionId) {
        return processCache.containsKey(definitionId);
    }

    public void clearDefinitions() {
        processCache.clear();
    }

    public void clearDefinition(long definitionId) {
        processCache.remove(definitionId);
    }

    /**
     * Removes the module, then removes each process id in its definition map (the values, not the
     * keys), so the module's definitions leave the cache with it. When remove returns null, no
     * definitions are evicted, even if some that belong to the module are still cached.
     */
    public void clearModule(long id) {
        IpmCompiledModule module = moduleCache.remove(id);

        // Remove all definitions of the Module from cache
        if (module != null) {
            for (Long processId: module.getDefinitionMap().values()) {
                processCache.remove(processId);
            }
        }
    }

    /**
     * Unlike clearModule, this leaves the definition cache untouched.
     */
    public void clearModules() {
        moduleCache.clear();
    }

    /**
     * If getDefinition returns null, the call on def throws NullPointerException. The object id is
     * narrowed to int, so 2147483648 becomes -2147483648.
     */
    public IpmCompiledTask getTask(IpmDefInfo defInfo) {
        IpmCompiledProcess def = getDefinition(defInfo.getProcessDefId());
        return def.getTask((int)defInfo.getObjectDefId());
    }

    public IpmCompiledTask getTask(long definitionId, long taskId) {
        IpmCompiledProcess def = getDefinition(definitionId);
        return def.getTask((int)taskId);
    }

    public IpmCompiledLink getLink(IpmDefInfo defInfo) {
        IpmCompiledProcess def = getDefinition(defInfo.getProcessDefId());
        return def.getLink((int)defInfo.getObjectDefId());
    }

    public IpmCompiledLink getLink(long definitionId, long linkId) {
        IpmCompiledProcess def = getDefinition(definitionId);
        return def.getLink((int)linkId);
    }

    /**
     * Chooses by object space: TASK returns the task with the object id, and any other space
     * returns the link with that id.
     */
    public IpmCompiledControl getControl(IpmDefInfo defInfo) {
        IpmCompiledProcess def = getDefinition(defInfo.getProcessDefId());
        IpmCompiledControl control;
        if (defInfo.getObjectSpace() == PmObjectSpace.TASK)
            control = def.getTask((int)defInfo.getObjectDefId());
        else
            control = def.getLink((int)defInfo.getObjectDefId());

        return control;
    }

    /**
     * Setters take effect in the loaders only if they are called before init.
     */
    public void setCompiledObjectLoader(IpmCompiledObjectLoader loader) {
        this.compiledObjectLoader = loader;
    }

    public void setModuleReadyManager(IpmModuleReadyManager readyManager) {
        this.moduleReadyManager = readyManager;
    }

    public void setLocalSettingsManager(IpmLocalSettingsManager localSettingsManager) {
        this.localSettingsManager = localSettingsManager;
    }

    public void setSysAccessor(IpmSysAccessor accessor) {
        this.sysAccessor = accessor;
    }
}
