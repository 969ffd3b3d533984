// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.neo.gms2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Groups that live inside this JVM. Groups are kept by name in one static registry, so every
 * provider sees the same groups. The earliest started live member leads. Each member gets its
 * events and messages in order on its own daemon thread, never on the caller's thread.
 */
public class InProcessGroupConnectionProvider implements GroupConnectionProvider {

    /** Live members of each group, in start order. Also the lock for all membership changes. */
    private static final Map<String, List<Connection>> groups = new HashMap<String, List<Connection>>();

    public InProcessGroupConnectionProvider() {
    }

    @Override
    public Connection createGroupConnection(String groupName, String memberName,
            GroupConnection.MemberType type) {
        return new Connection(groupName, memberName);
    }

    /**
     * One member of an in-process group.
     */
    public static class Connection implements GroupConnection {
        private final String groupName;
        private final String memberName;
        private final List<GroupListener> listeners = new CopyOnWriteArrayList<GroupListener>();
        private ExecutorService executor;
        private boolean live;
        private boolean closed;

        Connection(String groupName, String memberName) {
            this.groupName = groupName;
            this.memberName = memberName;
        }

        /**
         * Joins the group. The others hear member-up; everyone hears new-leader if this member
         * is the first one. Existing members are read with getMembers, not announced.
         */
        @Override
        public void start() {
            synchronized (groups) {
                if (closed) throw new IllegalStateException("Connection is closed");
                if (live) return;
                executor = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "group-" + groupName + "-" + memberName);
                    t.setDaemon(true);
                    return t;
                });
                List<Connection> members = groups.computeIfAbsent(groupName, k -> new ArrayList<Connection>());
                Connection oldLeader = members.isEmpty() ? null : members.get(0);
                members.add(this);
                live = true;
                for (Connection c : members) {
                    if (c != this) c.post(l -> l.onMemberUp(memberName));
                }
                announceLeader(members, oldLeader);
            }
        }

        /** Leaves the group; the others hear member-down and, if this one led, new-leader. */
        @Override
        public void stop() {
            leave();
        }

        /** Same as stop; the connection cannot be started again. */
        @Override
        public void close() {
            synchronized (groups) {
                leave();
                closed = true;
            }
        }

        private void leave() {
            synchronized (groups) {
                if (!live) return;
                List<Connection> members = groups.get(groupName);
                Connection oldLeader = members.get(0);
                members.remove(this);
                live = false;
                executor.shutdown();
                for (Connection c : members) {
                    c.post(l -> l.onMemberDown(memberName));
                }
                announceLeader(members, oldLeader);
                if (members.isEmpty()) groups.remove(groupName);
            }
        }

        private static void announceLeader(List<Connection> members, Connection oldLeader) {
            if (members.isEmpty() || members.get(0) == oldLeader) return;
            String leader = members.get(0).memberName;
            for (Connection c : members) c.post(l -> l.onNewLeader(leader));
        }

        @Override
        public boolean isLeader() {
            synchronized (groups) {
                return live && groups.get(groupName).get(0) == this;
            }
        }

        @Override
        public String getLeader() {
            synchronized (groups) {
                return live ? groups.get(groupName).get(0).memberName : null;
            }
        }

        @Override
        public Collection<String> getMembers() {
            List<String> names = new ArrayList<String>();
            synchronized (groups) {
                if (live) {
                    for (Connection c : groups.get(groupName)) names.add(c.memberName);
                }
            }
            return names;
        }

        @Override
        public void registerListener(GroupListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(GroupListener listener) {
            listeners.remove(listener);
        }

        /**
         * Copies the data and queues it for every live member (this one too) when target is
         * null, else for the members with that name. Dropped when this member is not live.
         */
        @Override
        public void sendMessage(String target, Map<String, String> data) {
            synchronized (groups) {
                if (!live) return;
                for (Connection c : groups.get(groupName)) {
                    if (target == null || target.equals(c.memberName)) {
                        Map<String, String> copy = new HashMap<String, String>(data);
                        c.post(l -> l.onMessage(memberName, copy));
                    }
                }
            }
        }

        /** Queues one event for this member's listeners; a failing listener does not stop the rest. */
        private void post(Event event) {
            executor.execute(() -> {
                for (GroupListener l : listeners) {
                    try {
                        event.deliver(l);
                    } catch (RuntimeException e) {
                        // a listener error must not stop delivery
                    }
                }
            });
        }

        private interface Event {
            void deliver(GroupListener listener);
        }
    }
}
