/*
 * Serves module lookups, creation, deletion and activity checks by joining a store of module
 * records (name, version, id) with a definition cache that holds the module objects, and creates
 * new module objects with ids from a long id generator. Deletion runs through the ready manager,
 * local settings, checkpoints, the cache, the store and the data type registry. Whether a module
 * is active or can be deleted depends on process instances on this engine and, in a group that is
 * not a singleton, on the replies of other engines to a group request. The same object answers
 * those requests from other engines as a request listener. The process registry and notification
 * manager are set through setters after construction and must be set before any activity check or
 * request handling runs.
 */
package com.tibco.pvm.im.system.manager;

import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.internal.PmRegExUtil;
import com.tibco.pvm.im.api.ImModule;
import com.tibco.pvm.im.shared.util.ImProcessRegistry;
import com.tibco.pvm.im.system.registry.ImDataTypeRegistry;
import com.tibco.pvm.im.util.ImModuleInfo;
import com.tibco.pvm.im.util.id.ImIdGenLong;
import com.tibco.pvm.im.util.id.ImIdGenLongSimple;
import com.tibco.pvm.im.util.store.ImModuleStore;
import com.tibco.pvm.infra.api.impl.finder.IpmObjFinder;
import com.tibco.pvm.infra.support.cache.IpmDefCache;
import com.tibco.pvm.infra.system.notification.IpmNotificationManager;
import com.tibco.pvm.infra.util.module.IpmLocalSettingsManager;
import com.tibco.pvm.infra.util.module.IpmModuleReadyManager;
import com.tibco.pvm.services.checkpoint.PmCheckpointService;
import com.tibco.pvm.system.manager.PmModuleManager;
import com.tibco.pvm.system.registry.PmDataTypeRegistry;
import com.tibco.pvm.system.util.exceptions.PmSystemException;
import com.tibco.pvm.util.notification.PmNotification;
import com.tibco.pvm.util.notification.PmRequestNotificationListener;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

public class ImModuleManager implements IpmObjFinder<PmModule, PmId>, PmModuleManager, PmRequestNotificationListener {
    /**
     * The two keys form the request payload and the reply; a reply is read only through
     * HAS_INSTANCES_KEY.
     */
    private static final String MODULE_ID_KEY = "moduleId";
    private static final String HAS_INSTANCES_KEY = "hasInstances";
    /**
     * Group requests wait up to 5000 ms; a timeout is answered conservatively by both activity
     * checks.
     */
    private static final int NOTIFY_TIMEOUT_MS = 5000;
    /**
     * Request code 110 is answered with the engine's own (owner) instances, 111 with all instances
     * of the module.
     */
    private static final int OWNER_INSTANCES_REQUEST = 110;
    private static final int MODULE_INSTANCES_REQUEST = 111;

    private final IpmDefCache defCache;
    private final ImModuleStore store;
    private final ImIdGenLong idGen;
    private final IpmModuleReadyManager readyManager;
    private final IpmLocalSettingsManager localSettingsManager;

    /**
     * Null until setProcessRegistry and setNotificationManager run; isActive, canBeDeleted and
     * onNotificationRequest dereference them.
     */
    private ImProcessRegistry processRegistry;
    private IpmNotificationManager notificationManager;

    public ImModuleManager(IpmDefCache defCache, ImModuleStore store, IpmModuleReadyManager readyManager,
        IpmLocalSettingsManager localSettingsManager) {
        this.defCache = defCache;
        this.store = store;
        this.readyManager = readyManager;
        this.localSettingsManager = localSettingsManager;
        this.idGen = new ImIdGenLongSimple(0L);
    }

    public ImModuleManager(IpmDefCache defCache, ImModuleStore store, IpmModuleReadyManager readyManager,
        IpmLocalSettingsManager localSettingsManager, ImIdGenLong idGen) {
        this.defCache = defCache;
        this.store = store;
        this.readyManager = readyManager;
        this.localSettingsManager = localSettingsManager;
        this.idGen = idGen;
    }

    /**
     * A null version selects the latest stored version. When the store has no matching record the
     * result is null; otherwise the module object comes from the cache under the record's id.
     */
    public PmModule getModule(PmContext context, String name, Integer version) {
        PmJavaUtil.nonNullParam(name, "name");
        ImModuleInfo moduleInfo;
        if (version == null) {
            moduleInfo = store.getLatestModuleVersion(name);
        } else {
            moduleInfo = store.getModule(name, version);
        }
        return moduleInfo == null ? null : defCache.getModule(moduleInfo.id);
    }

    public List<PmModule> getModules(PmContext context) {
        List<PmModule> modules = new ArrayList<PmModule>();
        // The loop walks a new list holding the store's records, not the collection returned by
        // the store.
        List<ImModuleInfo> moduleInfos = new ArrayList<ImModuleInfo>(store.getAllModules());
        for (ImModuleInfo moduleInfo : moduleInfos) {
            modules.add(defCache.getModule(moduleInfo.id));
        }
        return modules;
    }

    public List<PmModule> getModuleVersions(PmContext context, String name) {
        List<PmModule> modules = new ArrayList<PmModule>();
        // Returns one cached module per stored version of the name, in the order the store returns
        // them.
        List<ImModuleInfo> moduleInfos = store.getModules(name);
        for (ImModuleInfo moduleInfo : moduleInfos) {
            modules.add(defCache.getModule(moduleInfo.id));
        }
        return modules;
    }

    /**
     * Only the latest version of each module is matched. If PmRegExUtil returns no pattern, the
     * name must equal the given string exactly.
     */
    public List<PmModule> findModulesByName(PmContext context, String moduleNamePattern) {
        if (moduleNamePattern == null) {
            throw new NullPointerException("Name pattern cannot be null");
        }
        Pattern regex = PmRegExUtil.createJavaPattern(moduleNamePattern);
        List<PmModule> moduleList = new ArrayList<PmModule>();
        List<ImModuleInfo> moduleInfos = store.getLatestModuleVersions();
        for (ImModuleInfo moduleInfo : moduleInfos) {
            boolean matches = regex == null ?
                moduleInfo.name.equals(moduleNamePattern) : regex.matcher(moduleInfo.name).matches();
            if (matches) {
                moduleList.add(defCache.getModule(moduleInfo.id));
            }
        }
        return moduleList;
    }

    @Override
    public List<PmModule> getUnfinalizedModules(PmContext context) {
        return Collections.emptyList();
    }

    @Override
    public PmModule createNewModuleVersion(PmContext context, String moduleName, PmModule sourceModule) {
        throw new UnsupportedOperationException();
    }

    /**
     * Checks run in order: non-null type, type in the MODULE object space, non-null name,
     * non-blank name, no existing module of that name. The result is a new module at version 1
     * with a fresh id.
     */
    public PmModule createModule(PmContext context, PmObjectType moduleType, String moduleName) {
        if (moduleType == null) {
            throw new NullPointerException("ModuleType cannot be null");
        }
        if (moduleType.getTypeName().getSpace() != PmObjectSpace.MODULE) {
            throw new IllegalArgumentException("Specified object type not a module type");
        }
        if (moduleName == null) {
            throw new NullPointerException("Name cannot be null");
        }
        // A name of only spaces, such as "  ", trims to empty and is rejected.
        if (moduleName.trim().isEmpty()) {
            throw new IllegalArgumentException("Name cannot be an empty string");
        }
        if (store.getLatestModuleVersion(moduleName) != null) {
            // Any stored version of the name, not just version 1, blocks creation with error
            // 102003.
            throw new PmModelException(102003, new Object[]{moduleName}, null, null);
        }
        return new ImModule(context, moduleType, idGen.nextId(), moduleName, 1);
    }

    /**
     * The new version is the latest stored version plus one, e.g. latest 3 gives 4, and it reuses
     * the object type of the latest module. It throws 100307 when no version is stored and 102001
     * when the cache has no object for the latest record.
     */
    public PmModule createNewModuleVersion(PmContext context, String moduleName) {
        if (moduleName == null) {
            throw new NullPointerException("Name cannot be null");
        }
        if (moduleName.trim().isEmpty()) {
            throw new IllegalArgumentException("Name cannot be an empty string");
        }

        ImModuleInfo latestVersion = store.getLatestModuleVersion(moduleName);
        if (latestVersion == null) {
            throw new PmSystemException(100307, new Object[]{moduleName}, null);
        }
        int nextVersion = latestVersion.version + 1;
        PmModule oldModule = defCache.getModule(latestVersion.id);
        if (oldModule == null) {
            throw new PmModelException(102001, new Object[]{moduleName}, null,
                null);
        }
        return new ImModule(context, oldModule.getObjectType(context), idGen.nextId(), moduleName, nextVersion);
    }

    public void deleteModule(PmContext context, PmModule module) {
        PmJavaUtil.nonNullParam(module, "module");
        // Deployed and active modules are rejected before anything is removed, so an active
        // module keeps its ready state and local settings when exception 102800 is thrown.
        if (module.isDeployed(context)) {
            throw new PmModelException(102801, null, null, null);
        }
        if (!isActive(context, module)) {
            readyManager.removeModule(context, module);
            localSettingsManager.removeLocalSettings(module);
            // The checkpoint service is optional; without it the checkpoint step is skipped and
            // deletion continues.
            PmCheckpointService checkpointService = context.getService("Checkpoint", PmCheckpointService.class);
            if (checkpointService != null) {
                checkpointService.removeCheckpoints(context, module);
            }
            _deleteModule(context, module.getId().getPrimaryId());
        } else {
            throw new PmModelException(102800, null, null, null);
        }
    }
    
    /**
     * Clears the cached definition, then the stored record, then the module's data types. The data
     * types are removed only when the system's data type registry is an ImDataTypeRegistry; any
     * other registry keeps them.
     */
    public void _deleteModule(PmContext context, long moduleId) {
        defCache.clearModule(moduleId); // clear meta cache for this module
        store.deleteModule(moduleId); // delete our persistent attributes
        PmDataTypeRegistry registry = context.getSession().getSysContext().getSystem().getRegistryRoster()
            .getDataTypeRegistry();
        if (registry instanceof ImDataTypeRegistry) {
            ((ImDataTypeRegistry) registry).deleteTypesByModule(moduleId);
        }
    }
    
    /**
     * This id-based delete does not check deployed or active state and does not touch checkpoints.
     */
    public void deleteModule(PmContext context, long moduleId) {
        localSettingsManager.removeLocalSettings(moduleId);
        readyManager.removeModule(context, moduleId);
        _deleteModule(context, moduleId);
    }

    /**
     * Uses all instances of the module (request 111). It returns false on any local instance, any
     * reply that says true or gives no answer, or a timeout. It returns true when every reply says
     * false, which includes an empty reply map. A singleton group checks only locally.
     */
    @Override
    public boolean canBeDeleted(PmContext context, PmModule module) {
        PmGroup group = context.getGroup();
        if (group.getType() != PmGroup.Type.SINGLETON) {
            /* Multi engine system
             * 1. Check if it has instances locally
             * 2. Check other engines
             */
            if (processRegistry.moduleHasInstances(context, module)) {
                return false;
            }
            try {
                String moduleId = Long.toString(module.getId().getPrimaryId());
                Map<String, String> notificationData = new HashMap<String, String>();
                notificationData.put(MODULE_ID_KEY, moduleId);
                Map<PmEngine, Map<String, String>> retData
                    = notificationManager.sendGroupRequest(PmNotification.Type.INTERNAL,
                    MODULE_INSTANCES_REQUEST, notificationData, false, NOTIFY_TIMEOUT_MS);
                for (Map.Entry<PmEngine, Map<String, String>> replyEntry : retData.entrySet()) {
                    Map<String, String> retValues = replyEntry.getValue();
                    String hasInstances = retValues.get(HAS_INSTANCES_KEY);
                    // a reply without an answer counts as having instances
                    if (hasInstances == null || Boolean.parseBoolean(hasInstances)) {
                        return false;
                    }
                }

                return true;
            } catch (TimeoutException e) {
                return false;
            }
        } else {
            if (processRegistry.moduleHasInstances(context, module)) {
                return false;
            }
            return true;
        }

    }

    /**
     * Mirrors canBeDeleted with the opposite sense, using owner instances (request 110). A local
     * instance, a true or missing answer, or a timeout counts as active, and deleteModule then
     * refuses with 102800.
     */
    public boolean isActive(PmContext context, long moduleId) {
        PmGroup group = context.getGroup();
        if (group.getType() != PmGroup.Type.SINGLETON) {
            /* Multi engine system
             * 1. Check if it has instances locally
             * 2. Check other engines
             */
            if (processRegistry.ownerModuleHasInstances(context, moduleId)) {
                return true;
            }

            try {
                String moduleIdStr = Long.toString(moduleId);
                Map<String, String> notificationData = new HashMap<String, String>();
                notificationData.put(MODULE_ID_KEY, moduleIdStr);
                Map<PmEngine, Map<String, String>> retData
                    = notificationManager.sendGroupRequest(PmNotification.Type.INTERNAL,
                    OWNER_INSTANCES_REQUEST, notificationData, false, NOTIFY_TIMEOUT_MS);
                for (Map.Entry<PmEngine, Map<String, String>> replyEntry : retData.entrySet()) {
                    Map<String, String> retValues = replyEntry.getValue();
                    String hasInstances = retValues.get(HAS_INSTANCES_KEY);
                    // a reply without an answer counts as having instances
                    if (hasInstances == null || Boolean.parseBoolean(hasInstances)) {
                        return true;
                    }
                }
                return false;
            } catch (TimeoutException e) {
                return true;
            }
        } else {
            /* Single engine system
             * 1. Check if it has instances locally
             */
            if (processRegistry.ownerModuleHasInstances(context, moduleId)) {
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean isActive(PmContext context, PmModule module) {
        // Reduces the module to its primary id so both overloads share one check.
        return isActive(context, module.getId().getPrimaryId());
    }

    /**
     * Returns null for an empty payload or one without a module id, an empty map for an unknown
     * module, and otherwise a map holding HAS_INSTANCES_KEY.
     */
    @Override
    public Map<String, String> onNotificationRequest(PmContext context, int notificationCode,
        PmNotification notification) {
        if (notification.getData().isEmpty()) {
            return null;
        }
        // -1 marks a missing key, so a payload that carries "-1" is also answered with null. A
        // non-numeric id makes Long.parseLong throw NumberFormatException.
        long moduleId = notification.getData().containsKey(MODULE_ID_KEY) ? Long.parseLong(
            notification.getData().get(MODULE_ID_KEY)) : -1;
        if (moduleId == -1) {
            return null;
        }
        PmModule module = context.getObjectFinder().findModule(moduleId);
        Map<String, String> retData = new HashMap<String, String>();
        if (module == null) {
            return retData;
        }
        // Code 110 checks the owner's instances; every other code, including 111, checks all
        // instances of the module.
        if (notificationCode == OWNER_INSTANCES_REQUEST) {
            // only instance of this engine.
            retData.put(HAS_INSTANCES_KEY, Boolean.toString(processRegistry.ownerModuleHasInstances(context, module)));
        } else {
            // all instances of this module
            retData.put(HAS_INSTANCES_KEY, Boolean.toString(processRegistry.moduleHasInstances(context, module)));
        }
        return retData;

    }

    // IpmObjFinder methods
    @Override
    public PmModule findObject(PmId pmId) {
        // Only the primary id is used; the cache is keyed by the module id alone.
        return defCache.getModule(pmId.getPrimaryId());
    }

    @Override
    public PmModule findObject(PmContext context, long ownerId, long primaryId) {
        // ownerId and context are ignored.
        return defCache.getModule(primaryId);
    }

    public void setProcessRegistry(ImProcessRegistry processRegistry) {
        this.processRegistry = processRegistry;
    }

    /**
     * Registers this object for both request codes, so other engines' requests are answered only
     * after this setter has run.
     */
    public void setNotificationManager(IpmNotificationManager notificationManager) {
        this.notificationManager = notificationManager;
        this.notificationManager.setRequestListener(true, OWNER_INSTANCES_REQUEST, this);
        this.notificationManager.setRequestListener(true, MODULE_INSTANCES_REQUEST, this);
    }

}
