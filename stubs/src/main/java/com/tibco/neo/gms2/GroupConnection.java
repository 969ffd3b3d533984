// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.neo.gms2;

import java.util.Collection;
import java.util.Map;

/**
 * Membership of one named group: leader election, member list, and messages between members.
 */
public interface GroupConnection {

    enum MemberType {
        PARTICIPANT
    }

    void start();

    void stop();

    void close();

    boolean isLeader();

    String getLeader();

    Collection<String> getMembers();

    void registerListener(GroupListener listener);

    void unregisterListener(GroupListener listener);

    /**
     * Sends to the named member, or to all members when target is null.
     */
    void sendMessage(String target, Map<String, String> data);
}
