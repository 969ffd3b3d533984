/*
 * Holds one PE_DB_SCHEMA row, a version string and its time stamp, in final fields, as read by
 * ImDbSysInfoService.
 */
package com.tibco.pvm.im.db.util;

import java.util.Date;

public class ImDbSchemaVersion {
    final String version;
    final Date timeStamp;

    public ImDbSchemaVersion(String version, Date timeStamp){
        this.version = version;
        this.timeStamp = timeStamp;
    }

    public String getVersion() {
        return version;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }
}
