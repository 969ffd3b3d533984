/*
 * Keeps modules marked for deletion in memory and finds process definitions by module attribute
 * values. markForDeletion stores each module in a concurrent map under a new counter key.
 * getMarkedModules and isMarkedForDeletion read that map, and purgeMarkedModules deletes a
 * snapshot of it through the session's module manager and then drops those keys. Both find methods
 * scan every module from the module manager, keep those whose attributes match, and collect the
 * named definition from each one kept. The version, attribute, truncation and service updates do
 * nothing, isMarkedForPurge returns false, and getPurgeInfo returns an info built from false and
 * null.
 */
package com.tibco.pvm.bpel.im.msg.service;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.msg.util.PmBpelPurgeInfo;
import com.tibco.pvm.bpel.util.PmBpelPurgeInfoImpl;
import com.tibco.pvm.bpel.util.PmBpelUtilService;
import com.tibco.pvm.system.manager.PmModuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ImBpelUtilServiceImpl implements PmBpelUtilService {

    /**
     * Gives every mark a fresh key, so marking the same module twice stores two entries.
     */
    private final AtomicLong idCounter;
    /**
     * A ConcurrentHashMap lets marks be added while a purge iterates its own copy, without a
     * ConcurrentModificationException.
     */
    private final Map<Long, PmModule> markedModules = new ConcurrentHashMap<>();

    public ImBpelUtilServiceImpl() {
        idCounter = new AtomicLong();
    }

    @Override
    public void markForDeletion(PmContext context, PmModule pmModule) {
        // The first mark gets key 1 and the second gets key 2, so keys from one instance never
        // repeat.
        long id = idCounter.incrementAndGet();
        markedModules.put(id, pmModule);
    }

    @Override
    public List<PmModule> getMarkedModules(PmContext context) {
        // The caller gets a new list, so changing it does not change the marks; a module marked
        // twice appears twice.
        List<PmModule> modules = new ArrayList<>();
        for (PmModule pmModule : markedModules.values()) {
            modules.add(pmModule);
        }
        return modules;
    }

    @Override
    public boolean isMarkedForDeletion(PmContext context, PmModule pmModule) {
        for (PmModule markedModule : markedModules.values()) {
            // A mark matches when the primary ids compare equal with ==, not when the objects are
            // the same instance; the scan is linear in the number of marks.
            if (markedModule.getId().getPrimaryId() == pmModule.getId().getPrimaryId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes every module marked when the purge starts and then removes those marks. A module
     * marked while this loop runs stays marked for the next run.
     */
    public void purgeMarkedModules(PmContext context) {
        PmModuleManager moduleManager = context.getSession().getModuleManager();
        // Copying the keys as well as the values lets the final removeAll drop exactly the marks
        // that were deleted, leaving newer, higher keys in place.
        Map<Long, PmModule> purgedModules = new HashMap<>(markedModules);
        for (PmModule pmModule : purgedModules.values()) {
            moduleManager.deleteModule(context, pmModule);
        }
        // If deleteModule throws, the marks are never removed and all modules stay marked for the
        // next run.
        markedModules.keySet().removeAll(purgedModules.keySet());
    }

    /**
     * This and the next three update methods accept their arguments and change nothing.
     */
    @Override
    public void updatePmModuleVersion(PmContext pmContext, PmModule pmModule, String name, String version) {

    }

    @Override
    public void updateModuleVersion(PmContext pmContext, PmModule pmModule, String name, String version) {

    }

    @Override
    public void definePmModuleApplicationName(PmContext pmContext, PmModule pmModule, String name,
            String applicationName) {

    }

    @Override
    public void defineModuleAttribute(PmContext pmContext, PmModule pmModule, String attrName, String attrValue) {

    }

    @Override
    public void markForTruncation(PmContext pmContext, PmProcessDefinition pmProcessDefinition, String duration,
            boolean truncate) {

    }

    @Override
    public boolean isMarkedForPurge(PmContext pmContext, PmProcessInstance pmProcessInstance) {
        // No process instance is ever reported as marked for purge by this implementation.
        return false;
    }

    @Override
    public PmBpelPurgeInfo getPurgeInfo(PmContext pmContext, PmProcessDefinition pmProcessDefinition) {
        // Every definition gets the same purge info, built from false and a null second value.
        return new PmBpelPurgeInfoImpl(false, null);
    }

    @Override
    public List<PmProcessDefinition> findDefinitionsByModuleAttrByName(PmContext pmContext, String attrName,
            String attrValue, String defName) {

        // defName is checked first, so when both names are null the message names the definition.
        if (defName == null) {
            throw new NullPointerException("Definition name cannot be null");
        } else if (attrName == null) {
            throw new NullPointerException("Attribute name cannot be null");
        }

        List<PmProcessDefinition> defList = new ArrayList<>();
        List<PmModule> pmModuleByAttributes = new ArrayList<>();

        PmModuleManager moduleManager = pmContext.getSession().getModuleManager();
        List<PmModule> modules = moduleManager.getModules(pmContext);

        // Example: with three modules where two carry the wanted attribute value, only those two
        // reach the second loop; a null attrValue keeps all three.
        for (PmModule module : modules) {
            // A module with no value for attrName does not match a non-null attrValue.
            if (attrValue == null || attrValue.equals(module.getAttributeValue(pmContext, attrName))) {
                pmModuleByAttributes.add(module);
            }
        }

        // Modules without a definition of that name add nothing, and the result keeps the order
        // that getModules returned.
        for (PmModule module : pmModuleByAttributes) {
            PmProcessDefinition defByName = module.getDefinition(pmContext, defName);
            if (defByName != null) {
                defList.add(defByName);
            }
        }

        return defList;
    }

    @Override
    public List<PmProcessDefinition> findDefinitionsByModuleAttrByNameAndVersion(PmContext pmContext, String attrName,
            String attrNameValue, String attrVersion, String attrVersionValue, String defName) {

        // When several names are null, the first null in the order defName, attrName, attrVersion
        // decides the message.
        if (defName == null) {
            throw new NullPointerException("Definition name cannot be null");
        } else if (attrName == null) {
            throw new NullPointerException("Name Attribute name cannot be null");
        } else if (attrVersion == null) {
            throw new NullPointerException("Version Attribute name cannot be null");
        }

        List<PmProcessDefinition> defList = new ArrayList<>();
        List<PmModule> pmModuleByAttributes = new ArrayList<>();

        PmModuleManager moduleManager = pmContext.getSession().getModuleManager();
        List<PmModule> modules = moduleManager.getModules(pmContext);

        for (PmModule module : modules) {
            // A null attrNameValue skips the name check, and a null attrVersionValue skips the
            // version check, so both null keep every module.
            if (attrNameValue == null || attrNameValue.equals(module.getAttributeValue(pmContext, attrName))) {
                // The version is checked only after the name matches; a module with no version
                // attribute does not match a non-null version value.
                if (attrVersionValue == null
                        || attrVersionValue.equals(module.getAttributeValue(pmContext, attrVersion))) {
                    pmModuleByAttributes.add(module);
                }
            }
        }

        for (PmModule module : pmModuleByAttributes) {
            PmProcessDefinition defByName = module.getDefinition(pmContext, defName);
            if (defByName != null) {
                defList.add(defByName);
            }
        }

        return defList;
    }

    /**
     * Service updates are accepted and ignored.
     */
    @Override
    public void updateService(PmContext pmContext, String appName, long serviceId) {

    }
}
