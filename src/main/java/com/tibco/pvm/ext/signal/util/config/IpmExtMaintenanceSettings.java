/*
 * Groups two system settings for the pending-signal background processor under the id
 * maintenance-ext: a processing interval and a message count, read back through typed getters.
 */
package com.tibco.pvm.ext.signal.util.config;

import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.system.settings.IpmSettingsAbstract;
import com.tibco.pvm.util.config.PmInterval;

public class IpmExtMaintenanceSettings extends IpmSettingsAbstract {
    public static final String SETTINGS_ID = "maintenance-ext";

    public IpmExtMaintenanceSettings(final IpmSystemSettings systemSettings) {
        super(SETTINGS_ID);

        // These key strings must match the ones read in the two getters below, so change both
        // places together.
        associateSetting(systemSettings.getSetting("pvm.ext.bg.pendingSigProcessor.interval"));
        associateSetting(systemSettings.getSetting("pvm.ext.bg.pendingSigProcessor.numMsgs"));
    }

    public PmInterval getPendingSignalProcessInterval() {
        return (getIntervalValue("pvm.ext.bg.pendingSigProcessor.interval"));
    }

    public int getPendingSignalProcessCount() {
        return (getIntValue("pvm.ext.bg.pendingSigProcessor.numMsgs"));
    }

}
