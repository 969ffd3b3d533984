/*
 * Groups the maintenance cleanup settings into one settings object with the id "maintenance". The
 * constructor looks up each setting by key in the system settings and associates it with this
 * group. Typed getters then read values back by the same key strings through the inherited
 * getIntValue and getIntervalValue. Each cleanup job (group RQ, engine RQ, engine EQ, process
 * paging and work item) has a batch count, a batch size and an interval. The system-settings
 * lookups run once, during construction.
 */
package com.tibco.pvm.infra.services.settings;

import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.system.settings.IpmSettingsAbstract;
import com.tibco.pvm.util.config.PmInterval;

public class IpmMaintenanceSettings extends IpmSettingsAbstract {
    public static final String SETTINGS_ID = "maintenance";

    public IpmMaintenanceSettings(IpmSystemSettings systemSettings) {
        // The group id goes to the base class before any setting is associated with it.
        super(SETTINGS_ID);

        // Each key string here must match, character for character, the string the matching getter
        // passes to getIntValue or getIntervalValue.
        associateSetting(systemSettings.getSetting("pvm.maintenance.groupRQCleanup.batchCount"));
        associateSetting(systemSettings.getSetting("pvm.maintenance.groupRQCleanup.batchSize"));
        associateSetting(systemSettings.getSetting("pvm.maintenance.groupRQCleanup.interval"));

        associateSetting(systemSettings.getSetting("pvm.maintenance.engineRQCleanup.batchCount"));
        associateSetting(systemSettings.getSetting("pvm.maintenance.engineRQCleanup.batchSize"));
        associateSetting(systemSettings.getSetting("pvm.maintenance.engineRQCleanup.interval"));

        associateSetting(systemSettings.getSetting("pvm.maintenance.engineEQCleanup.batchCount"));
        associateSetting(systemSettings.getSetting("pvm.maintenance.engineEQCleanup.batchSize"));
        associateSetting(systemSettings.getSetting("pvm.maintenance.engineEQCleanup.interval"));

        associateSetting(systemSettings.getSetting("pvm.maintenance.processPagingCleanup.batchCount"));
        associateSetting(systemSettings.getSetting("pvm.maintenance.processPagingCleanup.batchSize"));
        associateSetting(systemSettings.getSetting("pvm.maintenance.processPagingCleanup.interval"));

        associateSetting(systemSettings.getSetting("pvm.maintenance.workItemCleanup.batchCount"));
        associateSetting(systemSettings.getSetting("pvm.maintenance.workItemCleanup.batchSize"));
        associateSetting(systemSettings.getSetting("pvm.maintenance.workItemCleanup.interval"));
    }

    /**
     * Reads an int through the inherited typed lookup, using one of the keys associated in the
     * constructor.
     */
    public int getGroupRqCleanupBatchSize() {
        return getIntValue("pvm.maintenance.groupRQCleanup.batchSize");
    }

    public int getGroupRqCleanupBatchCount() {
        return getIntValue("pvm.maintenance.groupRQCleanup.batchCount");
    }

    /**
     * Intervals are returned as a PmInterval rather than a plain number, by way of
     * getIntervalValue.
     */
    public PmInterval getGroupRqCleanupInterval() {
        return getIntervalValue("pvm.maintenance.groupRQCleanup.interval");
    }

    /**
     * The engine EQ getters read the engineEQCleanup keys, which are distinct from the
     * engineRQCleanup keys below.
     */
    public int getEngineEqCleanupBatchCount() {
        return getIntValue("pvm.maintenance.engineEQCleanup.batchCount");
    }

    public int getEngineEqCleanupBatchSize() {
        return getIntValue("pvm.maintenance.engineEQCleanup.batchSize");
    }

    public PmInterval getEngineEqCleanupInterval() {
        return getIntervalValue("pvm.maintenance.engineEQCleanup.interval");
    }

    public int getEngineRqCleanupBatchSize() {
        return getIntValue("pvm.maintenance.engineRQCleanup.batchSize");
    }

    public int getEngineRqCleanupBatchCount() {
        return getIntValue("pvm.maintenance.engineRQCleanup.batchCount");
    }

    public PmInterval getEngineRqCleanupInterval() {
        return getIntervalValue("pvm.maintenance.engineRQCleanup.interval");
    }

    /**
     * The Wi getters read the workItemCleanup keys.
     */
    public int getWiCleanupBatchSize() {
        return getIntValue("pvm.maintenance.workItemCleanup.batchSize");
    }

    public int getWiCleanupBatchCount() {
        return getIntValue("pvm.maintenance.workItemCleanup.batchCount");
    }

    public PmInterval getWiCleanupInterval() {
        return getIntervalValue("pvm.maintenance.workItemCleanup.interval");
    }
}
