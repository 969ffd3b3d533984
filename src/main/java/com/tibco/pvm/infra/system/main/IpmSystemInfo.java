/*
 * Immutable pair of a system UUID and the group name it was recorded under.
 */
package com.tibco.pvm.infra.system.main;

public class IpmSystemInfo {
  private final String uuid;
  private final String groupName;

  public IpmSystemInfo(String uuid, String groupName) {
    this.uuid = uuid;
    this.groupName = groupName;
  }

  public String getUUID() {
    return uuid;
  }

  public String getGroupName() {
    return groupName;
  }
}
