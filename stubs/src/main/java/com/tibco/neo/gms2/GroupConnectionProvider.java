// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.neo.gms2;

/**
 * The transport that opens group connections.
 */
public interface GroupConnectionProvider {

    GroupConnection createGroupConnection(String groupName, String memberName, GroupConnection.MemberType type);
}
