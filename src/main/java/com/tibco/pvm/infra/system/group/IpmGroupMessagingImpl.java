/*
 * Implements group membership over a single connection from the connection provider, joining as a
 * participant on start and leaving on stop. One lock serializes every method, so the connection
 * field and listener list are never seen half-changed. Listeners live in a list that outlasts the
 * connection. Those added before start are registered when it starts, and those added later go to
 * the live connection at once. Before start, after stop or after a failed start, queries answer
 * false, null or an empty list and sends do nothing.
 */
package com.tibco.pvm.infra.system.group;

import com.tibco.neo.gms2.GroupConnection;
import com.tibco.neo.gms2.GroupConnectionProvider;
import com.tibco.neo.gms2.GroupListener;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.system.util.exceptions.PmSystemException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

public class IpmGroupMessagingImpl implements IpmGroupMessaging {
    private final GroupConnectionProvider connectionProvider;
    private final ReentrantLock lock;
    /**
     * Plain list guarded by the lock, kept as the record of listeners to register on each new
     * connection.
     */
    private final List<GroupListener> listeners;
    private final Logger logger;
    /**
     * Null until start succeeds, and null again after stop.
     */
    private GroupConnection connection;

    public IpmGroupMessagingImpl(GroupConnectionProvider connectionProvider,
            IpmSystemSettings settings) {
        this.connectionProvider = connectionProvider;
        this.logger = settings.getSystemLogger();
        this.lock = new ReentrantLock();
        this.listeners = new ArrayList<GroupListener>();
    }

    @Override
    public void start(String groupName, String memberName) {
        lock.lock();
        try {
            connection = connectionProvider.createGroupConnection(groupName, memberName,
                    GroupConnection.MemberType.PARTICIPANT);
            // Registration comes before connection.start, so listeners are in place when the
            // connection runs.
            for (GroupListener listener : listeners) {
                connection.registerListener(listener);
            }
            connection.start();
        } catch (Throwable t) {
            // Any start failure is wrapped in PmSystemException with code 100502, and a created
            // connection is closed and cleared.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable closeError) {
                    logger.error("Error occurred while closing the GroupConnection", closeError);
                }
                connection = null;
            }
            throw new PmSystemException(100502,
                    null, t);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        lock.lock();
        try {
            // The connection is stopped before listeners are unregistered, and it is closed even
            // if those steps fail. Errors are only logged, so stop never throws. Calling it before
            // start triggers a NullPointerException that is caught here.
            try {
                connection.stop();
                for (GroupListener listener : listeners) {
                    connection.unregisterListener(listener);
                }
            } finally {
                connection.close();
                connection = null;
            }
        } catch (Throwable t) {
            logger.error("Error occurred while stopping the GroupConnection", t);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isLeader() {
        lock.lock();
        try {
            // Not being started means not being leader, which is not treated as an error.
            if (connection == null) {
                return false;
            } else {
                return connection.isLeader();
            }
        } catch (Throwable t) {
            logger.error("Error occurred while determining if engine is the leader of the group", t);
            // Errors from a live connection are logged and rethrown unchecked, unlike in
            // getMembers, which only logs them.
            throw new IllegalStateException("Group connection error.", t);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String getLeaderName() {
        lock.lock();
        try {
            if (connection == null) {
                return null;
            } else {
                return connection.getLeader();
            }
        } catch (Throwable t) {
            logger.error("Error occurred while determining the leader of the group", t);
            throw new IllegalStateException("Group connection error.", t);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void sendMessage(String target, Map<String, String> messageData) {
        lock.lock();
        try {
            // Without a connection the message is dropped without any error.
            if (connection != null) {
                connection.sendMessage(target, messageData);
            }
        } catch (Throwable t) {
            logger.error("Error occurred while sending a message", t);
            throw new IllegalStateException("Group connection error.", t);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Collection<String> getMembers() {
        Collection<String> members = null;
        lock.lock();
        try {
            if (connection != null) {
                members = connection.getMembers();
            }
        } catch (Throwable t) {
            // A failure is only logged, and the caller gets an empty list.
            logger.error("Error occurred while getting the members of the group", t);
        } finally {
            lock.unlock();
        }
        // Never returns null, so callers may iterate without checks.
        return members == null ? Collections.<String>emptyList() : members;
    }

    @Override
    public void addListener(GroupListener listener) {
        lock.lock();
        try {
            listeners.add(listener);
            // The listener is also kept in the list, so it is registered again on a later start.
            if (connection != null) {
                connection.registerListener(listener);
            }
        } finally {
            lock.unlock();
        }
    }
 
    @Override
    public void removeListener(GroupListener listener) {
        lock.lock();
        try {
            // Removed from the list even when no connection is live.
            listeners.remove(listener);
            if (connection != null) {
                connection.unregisterListener(listener);
            }
        } finally {
            lock.unlock();
        }
    }
}
