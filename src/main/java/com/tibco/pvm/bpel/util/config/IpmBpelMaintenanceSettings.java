/*
 * Groups BPEL maintenance and background message-processing settings under the identifier
 * maintenance-bpel. The constructor takes eight properties from the system settings and associates
 * them with this group. Typed getters then read values back by the same keys. These cover
 * intervals for module cleanup, duplicate-key cleanup, process purging and pending and unclaimed
 * message processing, two message counts, and a start flag for unclaimed message processing.
 */
package com.tibco.pvm.bpel.util.config;

import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.system.settings.IpmSettingsAbstract;
import com.tibco.pvm.util.config.PmConfigProperty;
import com.tibco.pvm.util.config.PmInterval;

public class IpmBpelMaintenanceSettings extends IpmSettingsAbstract
{
    public static final String SETTINGS_ID = "maintenance-bpel";

    public IpmBpelMaintenanceSettings(IpmSystemSettings systemSettings)
    {
        super(SETTINGS_ID);
        // Each getter below reads one of these eight keys by the same literal string, so a renamed
        // key must change here and in its getter.
        associateSetting(systemSettings.getSetting("pvm.bpel.maintenance.moduleCleanup.interval"));
        associateSetting(systemSettings.getSetting("pvm.bpel.maintenance.dupKeyCleanup.interval"));
        associateSetting(systemSettings.getSetting("pvm.bpel.bg.pendingMsgProcessor.interval"));
        associateSetting(systemSettings.getSetting("pvm.bpel.maintenance.purgeProcess.interval"));
        associateSetting(systemSettings.getSetting("pvm.bpel.bg.unclaimedPendingMsgProcessor.interval"));
        associateSetting(systemSettings.getSetting("pvm.bpel.bg.unclaimedPendingMsgProcessor.start"));
        associateSetting(systemSettings.getSetting("pvm.bpel.bg.pendingMsgProcessor.numMsgs"));
        associateSetting(systemSettings.getSetting("pvm.bpel.bg.unclaimedPendingMsgProcessor.numMsgs"));
    }
    
    public PmInterval getPendingMessageProcessInterval()
    {
        return getIntervalValue("pvm.bpel.bg.pendingMsgProcessor.interval");
    }
    
    public PmInterval getPurgeProcessInterval(){
        return getIntervalValue("pvm.bpel.maintenance.purgeProcess.interval");
    }

    public int getPendingMessageProcessCount(){
        return getIntValue("pvm.bpel.bg.pendingMsgProcessor.numMsgs");
    }

    public PmInterval getModuleCleanupInterval()
    {
        return getIntervalValue("pvm.bpel.maintenance.moduleCleanup.interval");
    }

    public PmInterval getDupKeyCleanupInterval()
    {
        return getIntervalValue("pvm.bpel.maintenance.dupKeyCleanup.interval");
    }

    public PmInterval getUnclaimedMessageProcessInterval() {
		return getIntervalValue("pvm.bpel.bg.unclaimedPendingMsgProcessor.interval");
	}

    public int getUnclaimedMessageProcessCount(){
        return getIntValue("pvm.bpel.bg.unclaimedPendingMsgProcessor.numMsgs");
    }
    /**
     * The stored value is cast straight to Boolean, so a non-Boolean value throws
     * ClassCastException. If getSetting returns null, the getValue call throws
     * NullPointerException. A null value comes back as null rather than false.
     */
    public Boolean startUnclaimedMessageProcess() {
		PmConfigProperty startUnclaimedMessageProcess = getSetting("pvm.bpel.bg.unclaimedPendingMsgProcessor.start");
		return (Boolean) startUnclaimedMessageProcess.getValue();
	}
}
