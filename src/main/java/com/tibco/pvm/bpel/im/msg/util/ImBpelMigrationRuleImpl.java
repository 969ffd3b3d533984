/*
 * Holds one migration rule as plain data: the task it migrates from, the task it migrates to, a
 * creation time and a description. All four are set once in the constructor and never changed
 * afterwards, and each getter returns the stored reference as it is.
 */
package com.tibco.pvm.bpel.im.msg.util;

import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.bpel.migr.util.PmBpelMigrationRule;

import java.util.Date;

public class ImBpelMigrationRuleImpl implements PmBpelMigrationRule {

    private PmTask fromTask, toTask;
    private Date creationTime;
    private String description;

    public ImBpelMigrationRuleImpl(PmTask fromTask, PmTask toTask, Date creationTime, String description) {
        this.fromTask = fromTask;
        this.toTask = toTask;
        this.creationTime = creationTime;
        this.description = description;
    }

    @Override
    public PmTask getFromTask() {
        return fromTask;
    }

    @Override
    public PmTask getToTask() {
        return toTask;
    }

    @Override
    public Date getCreationTime() {
        return creationTime;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
