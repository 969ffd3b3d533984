/*
 * Groups the recovery settings under the id "recovery-settings" by associating six system settings
 * in the constructor. Typed getters read them back by key. Five of the values are longs; the GC
 * batch size is an int.
 */
package com.tibco.pvm.infra.services.settings;

import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.system.settings.IpmSettingsAbstract;

public class IpmRecoverySettings extends IpmSettingsAbstract {
    public static final String SETTINGS_ID = "recovery-settings";

    public IpmRecoverySettings(IpmSystemSettings systemSettings) {
        super(SETTINGS_ID);

        associateSetting(systemSettings.getSetting("pvm.recovery.failure-threshold"));
        associateSetting(systemSettings.getSetting("pvm.recovery.heartbeat-interval"));
        // This is the one key outside the pvm.recovery prefix. It is read back by
        // getEngineMonitorInterval, not by getHearbeatInterval.
        associateSetting(systemSettings.getSetting("pvm.engine.heartbeat-interval"));
        associateSetting(systemSettings.getSetting("pvm.recovery.gc-interval"));
        associateSetting(systemSettings.getSetting("pvm.recovery.gc-batch-size"));
        associateSetting(systemSettings.getSetting("pvm.recovery.periodic-recovery-interval"));
    }

    public long getFailureThreshold() {
        return getLongValue("pvm.recovery.failure-threshold");
    }

    public long getHearbeatInterval() {
        return getLongValue("pvm.recovery.heartbeat-interval");
    }

    public long getEngineMonitorInterval() {
        return getLongValue("pvm.engine.heartbeat-interval");
    }

    /**
     * This is the only value read as an int; every other getter here returns a long.
     */
    public int getGCBatchSize() {
        return getIntValue("pvm.recovery.gc-batch-size");
    }

    public long getGCInterval() {
        return getLongValue("pvm.recovery.gc-interval");
    }

    public long getPeriodicRecoveryInterval() {
        return getLongValue("pvm.recovery.periodic-recovery-interval");
    }
}
