/*
 * Acts as a group made of the local engine alone, so member queries return that engine and module
 * readiness needs no messaging. Deployment calls go to the deployment manager taken from each
 * context's session, and notifications are forwarded to the notification manager as application
 * notifications. Locking uses one fair ReentrantLock, and lock listeners are told after each first
 * acquisition and after each release. Nested acquires by the holding thread do not stack, so one
 * releaseLock frees the lock.
 */
package com.tibco.pvm.infra.system.group;

import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.id.IpmIdImpl;
import com.tibco.pvm.infra.system.notification.IpmNotificationManager;
import com.tibco.pvm.system.manager.PmDeploymentManager;
import com.tibco.pvm.util.notification.PmNotification;
import com.tibco.pvm.util.notification.PmNotificationListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Single-engine group with an in-process fair lock only. The local engine is its only member.
 */
public class IpmSingletonGroup implements PmGroup, IpmGroupLocker {
    @Deprecated
    private final static String messageKey = "_PVM_NM";
    /**
     * Built with the values -1L and 1L, where IpmDistributedGroup passes 2L as its last argument,
     * so the two group kinds get distinct ids for the same prefix.
     */
    private final PmId groupId;
    private final IpmNotificationManager notificationManager;
    /**
     * Fair, so lock() and the timed tryLock in acquireLock hand the lock out in arrival order. The
     * hold count never rises above 1, because both acquire methods skip locking when the current
     * thread already holds it.
     */
    private final ReentrantLock lock;
    private final List<IpmGroupLockListener> lockListeners;

    /**
     * Unlike IpmDistributedGroup, no request listener is registered here, because no other member
     * will send requests.
     */
    public IpmSingletonGroup(String uriPrefix, IpmNotificationManager notificationManager) {
        this.groupId = new IpmIdImpl(uriPrefix, PmObjectSpace.GROUP, -1L, 1L);
        this.notificationManager = notificationManager;
        this.lock = new ReentrantLock(true);
        this.lockListeners = new CopyOnWriteArrayList<IpmGroupLockListener>();
    }

    @Override
    public PmId getId() {
        return groupId;
    }

    public PmObjectSpace getObjectSpace() {
        return PmObjectSpace.GROUP;
    }

    public String getName(PmContext ectx) {
        return null;
    }

    public void setName(PmContext ectx, String name) {
    }

    @Override
    public Type getType() {
        return Type.SINGLETON;
    }

    @Override
    public List<PmEngine> getMembers(PmContext ectx) {
        // The list is fixed-size, so callers cannot add or remove entries.
        return Arrays.asList(new PmEngine[]{ectx.getLocalEngine()});
    }
    
    /**
     * This is the same as getMembers, since no inactive engines can exist. A new fixed-size list
     * is built on each call.
     */
    public List<PmEngine> getAllEngines(PmContext ectx) {
        return Arrays.asList(new PmEngine[]{ectx.getLocalEngine()});
    }

    public boolean isSingleton() {
        return true;
    }

    public boolean isDeployed(PmContext ectx, PmModule module) {
        PmDeploymentManager manager = deploymentManagerOf(ectx);
        return manager.isDeployed(ectx, module);
    }

    public void enableModule(PmContext ectx, PmModule module, boolean enable) {
        PmDeploymentManager manager = deploymentManagerOf(ectx);
        manager.enableModule(ectx, module, enable);
    }

    public boolean isModuleEnabled(PmContext ectx, PmModule module) {
        PmDeploymentManager manager = deploymentManagerOf(ectx);
        return manager.isModuleEnabled(ectx, module);
    }

    /**
     * No other members are asked, so this is only the module's own flag. It gives the same answer
     * as the singleton branch of IpmDistributedGroup.isModuleReady.
     */
    public boolean isModuleReady(PmContext ectx, PmModule module) {
        return module.isReady();
    }

    public PmModule getDeployedModule(PmContext ectx, String name, Integer soughtVersion) {
        PmDeploymentManager manager = deploymentManagerOf(ectx);
        return manager.getDeployedModule(ectx, name, soughtVersion);
    }

    public List<PmModule> getDeployedModuleVersions(PmContext ectx, String name) {
        PmDeploymentManager manager = deploymentManagerOf(ectx);
        return manager.getDeployedModuleVersions(ectx, name);
    }

    public List<PmModule> getDeployedModules(PmContext ectx, boolean onlyLatestVersion) {
        PmDeploymentManager manager = deploymentManagerOf(ectx);
        return manager.getDeployedModules(ectx, onlyLatestVersion);
    }

    public List<PmModule> findDeployedModulesByName(PmContext ectx, String moduleNamePattern) {
        PmDeploymentManager manager = deploymentManagerOf(ectx);
        return manager.findDeployedModulesByName(ectx, moduleNamePattern);
    }

    @Override
    public void sendNotification(PmContext ectx, int code, Map<String, String> data) {
        this.notificationManager.sendGroupNotification(PmNotification.Type.APPLICATION,
                                                       code, data, true);
    }
    
    /**
     * The text is stored under the deprecated key and sent through the map overload, so it goes
     * out as an APPLICATION notification.
     */
    public void sendNotification(PmContext ectx, int code, String message) {
        Map<String, String> data = new HashMap<String, String>();
        data.put(messageKey, message);
        sendNotification(ectx, code, data);
    }

    @Override
    public void addNotificationListener(PmContext ectx, PmNotificationListener l) {
        notificationManager.addNotificationListener(false, l);
    }

    @Override
    public void removeNotificationListener(PmContext ectx, PmNotificationListener l) {
        notificationManager.removeNotificationListener(false, l);
    }

    private static PmDeploymentManager deploymentManagerOf(PmContext ectx) {
        return ectx.getSession().getDeploymentManager();
    }

    /**
     * This blocks with no timeout. Listeners hear groupLocked while the lock is held, and only on
     * the first acquisition, not on a nested call.
     */
    @Override
    public void acquireLock(PmContext ectx) {
        if (!lock.isHeldByCurrentThread()) {
            lock.lock();
            notifyLockListeners(true);
        }
    }

    @Override
    public boolean acquireLock(PmContext ectx, int timeout) {
        if (!lock.isHeldByCurrentThread()) {
            try {
                // Here the timeout is passed in seconds directly, so there is no millisecond
                // overflow.
                boolean locked = lock.tryLock(timeout, TimeUnit.SECONDS);
                // groupLocked is called only on success, so a timeout produces no listener
                // callback.
                if (locked) {
                    notifyLockListeners(true);
                }
                return locked;
            } catch (InterruptedException e) {
                // The interrupt flag is restored before false is returned, so callers further up
                // can still see the interruption.
                Thread.currentThread().interrupt();
            }
            return false;
        }
        // A thread that already holds the lock gets true without any nesting count.
        return true;
    }

    @Override
    public void releaseLock(PmContext ectx) {
        // A call from a thread that does not hold the lock does nothing and throws nothing,
        // because ReentrantLock.unlock would otherwise throw IllegalMonitorStateException.
        if (lock.isHeldByCurrentThread()) {
            // The lock is unlocked before listeners are told, so groupUnLocked runs after another
            // thread may already have the lock.
            lock.unlock();
            notifyLockListeners(false);
        }
    }
 
    @Override
    public boolean haveLock(PmContext ectx) {
        // This is per thread: it is false for a thread while another thread holds the lock.
        return lock.isHeldByCurrentThread();
    }

    /**
     * Synchronised on this instance, so lock and unlock callbacks do not interleave. add and
     * remove need no lock, as the list is copy-on-write.
     */
    synchronized private void notifyLockListeners(boolean locked) {
        // Iterating a copy-on-write list walks a snapshot, so a listener may add or remove
        // listeners during the callback without a ConcurrentModificationException. Those changes
        // take effect on the next notification.
        for (IpmGroupLockListener glListener : lockListeners) {
            if (locked) {
                glListener.groupLocked();
            } else {
                glListener.groupUnLocked();
            }
        }
    }
    
    @Override
    public void addGroupLockListener(IpmGroupLockListener l) {
        // Duplicates are kept, so a listener added twice is called twice per event. remove drops
        // one occurrence per call.
        lockListeners.add(l);
    }
 
    @Override
    public void removeGroupLockListener(IpmGroupLockListener l) {
        lockListeners.remove(l);
    }
}
