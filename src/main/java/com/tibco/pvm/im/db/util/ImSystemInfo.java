/*
 * Holds one PE_SYSTEM row, with its uuid, name and version, as built by
 * ImDbSysInfoService.getPmSystemInfo. The fields are not final.
 */
package com.tibco.pvm.im.db.util;

public class ImSystemInfo{
    String uuid;
    String name;
    int version;

    public ImSystemInfo(String uuid, String name, int version){
        this.uuid = uuid;
        this.name = name;
        this.version = version;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }
}
