/*
 * Mutable holder for the group row that DbTableInfo.getGroupInfo reads from PE_SYSTEM: numeric id,
 * UUID string, group name and creation date.
 */
package com.tibco.pvm.im.db.tools;

import java.util.Date;

public class GroupInfo {
	
    long    groupId;
    String  groupUuid;
    String  groupName;
    /**
     * Filled by DbTableInfo from ResultSet.getDate, so it holds a java.sql.Date. The same object
     * is stored and returned without copying.
     */
    Date    creationDate;

    public GroupInfo(long groupId, String groupUuid, String groupName, Date creationDate) {
        this.groupId = groupId;
        this.groupUuid = groupUuid;
        this.groupName = groupName;
        this.creationDate = creationDate;
    }

    public long getId() {
        return groupId;
    }
    public void setId(long groupId) {
        this.groupId = groupId;
    }

    public String getUuid() {
        return groupUuid;
    }
    public void setUuid(String groupUuid) {
        this.groupUuid = groupUuid;
    }

    public String getName() {
        return groupName;
    }
    public void setName(String groupName) {
        this.groupName = groupName;
    }

    public Date getCreationDate() {
        return creationDate;
    }
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
}
