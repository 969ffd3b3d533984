/*
 * Contract for membership in a named group of engines: start and stop membership, query the leader
 * and members, send map messages to a target, and attach listeners.
 */
package com.tibco.pvm.infra.system.group;

import com.tibco.neo.gms2.GroupListener;

import java.util.Collection;
import java.util.Map;

public interface IpmGroupMessaging {
    void start(String groupName, String datalocation);
    void stop();
    boolean isLeader();
    String getLeaderName();
    Collection<String> getMembers();
    void sendMessage(String target, Map<String, String> messageData);
    void addListener(GroupListener listener);
    void removeListener(GroupListener listener);
}
