// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.neo.gms2;

import java.util.Map;

/**
 * Receives membership changes and messages of a group.
 */
public interface GroupListener {

    void onMemberDown(String memberName);

    void onMemberUp(String memberName);

    void onMemberFailed(String memberName);

    void onNewLeader(String memberName);

    void onMessage(String sourceMemberName, Map<String, String> content);
}
