/*
 * Represents the distributed engine group by joining three collaborators: the engine manager for
 * membership, the notification manager for group messages and requests, and an optional group
 * store for a lock shared across engines. Deployment queries go to the deployment manager of the
 * caller's session. Module readiness is checked by sending a request with code 101 to the group.
 * This same class answers that request in onNotificationRequest, so each engine both asks and
 * replies. Locking takes the in-process fair lock first and the store lock second, rolls back the
 * first when the second fails, and tells the lock listeners of each change.
 */
package com.tibco.pvm.infra.system.group;

import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.id.IpmIdImpl;
import com.tibco.pvm.infra.system.engine.IpmEngineManager;
import com.tibco.pvm.infra.system.notification.IpmNotificationManager;
import com.tibco.pvm.infra.util.IpmExceptionUtil;
import com.tibco.pvm.system.manager.PmDeploymentManager;
import com.tibco.pvm.util.notification.PmNotification;
import com.tibco.pvm.util.notification.PmNotificationListener;
import com.tibco.pvm.util.notification.PmRequestNotificationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

public class IpmDistributedGroup implements PmGroup, IpmGroupLocker, PmRequestNotificationListener {
    @Deprecated
    private final static String messageKey = "_PVM_NM";
    private final static String moduleIdKey = "moduleId";
    private final static String moduleReadyKey = "moduleReady";
    /**
     * Readiness requests wait at most this long, and a timeout counts as not ready.
     */
    private final static int requestTimeoutMs = 5 * 1000; // 5 seconds
    /**
     * The sender in isModuleReady and the listener registered in the constructor share this code,
     * and they must match for replies to arrive.
     */
    private final static int moduleReadyRequestCode = 101;
    private final PmId groupId;
    private final IpmEngineManager engineManager;
    private final IpmNotificationManager notificationManager;
    /**
     * Fair lock, so queued threads get it roughly in arrival order. It covers only this process,
     * and the group store extends the lock to other engines.
     */
    private final ReentrantLock lock;
    /**
     * May be null, in which case locking is local only.
     */
    private final IpmGroupStore groupStore;
    /**
     * Iteration in notifyLockListeners works on a snapshot, so a listener added or removed
     * mid-loop does not disturb it.
     */
    private final List<IpmGroupLockListener> lockListeners;

    public IpmDistributedGroup(String uriPrefix, IpmEngineManager groupManager,
                               IpmGroupStore groupStore,
                               IpmNotificationManager notificationManager) {
        this.groupId = new IpmIdImpl(uriPrefix, PmObjectSpace.GROUP, -1L, 2L);
        this.engineManager = groupManager;
        this.groupStore = groupStore;
        this.notificationManager = notificationManager;
        // Registering here means this group answers readiness requests from other engines as soon
        // as it is constructed.
        this.notificationManager.setRequestListener(true, moduleReadyRequestCode, this);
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
        return Type.DISTRIBUTED;
    }

    @Override
    public List<PmEngine> getMembers(PmContext ectx) {
        // Members are the active engines only, and getAllEngines adds the inactive ones.
        return engineManager.getActiveEngines();
    }

    public List<PmEngine> getAllEngines(PmContext ectx) {
        // A fresh list is built on each call, with active engines first and inactive ones after.
        List<PmEngine> allEngines = new ArrayList<PmEngine>();
        allEngines.addAll(engineManager.getActiveEngines());
        allEngines.addAll(engineManager.getInActiveEngines());
        return allEngines;
    }

    public boolean isSingleton() {
        return false;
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

    public boolean isModuleReady(PmContext ectx, PmModule module) {
        if (getType() == Type.SINGLETON) {
            return module.isReady();
        }
        // A module that is not ready locally is never ready group-wide, so no request is sent.
        if (!module.isReady()) {
            return false;
        }
        try {
            String moduleId  = Long.toString(module.getId().getPrimaryId());
            Map<String, String> notificationData = new HashMap<String, String>();
            notificationData.put(moduleIdKey, moduleId);
            // Asks the group about this module id as its decimal primary id and waits up to 5000
            // ms for replies.
            Map<PmEngine, Map<String, String>> retData = notificationManager.sendGroupRequest(PmNotification.Type.INTERNAL, moduleReadyRequestCode, notificationData, false, requestTimeoutMs);
            // No replies means no engine contradicts the local result, so the module counts as
            // ready.
            if (retData.isEmpty()) {
                return true;
            }
            for (Map.Entry<PmEngine, Map<String, String>> replyEntry : retData.entrySet()) {
                Map<String, String> retValues = replyEntry.getValue();
                String moduleReady = retValues.get(moduleReadyKey);
                // Every reply must say true. A missing key makes the whole answer false, which is
                // what an engine that cannot find the module sends back. For example, replies of
                // true, true and an empty map give false.
                if (moduleReady == null || !Boolean.parseBoolean(moduleReady)) {
                    return false;
                }
                
            }
        } catch (TimeoutException e) {
           return false;
        }
        return true;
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
     * Puts a plain message into the data map under a fixed key and sends it as an application
     * notification.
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

    @Override
    public Map<String, String> onNotificationRequest(PmContext ectx, int notificationCode,
                                                     PmNotification notification) {
        // The reply is null for a request that carries no data or no module id.
        if (notification.getData().isEmpty()) {
            return null;
        } 
        long moduleId = -1;
        if (notification.getData().containsKey(moduleIdKey)) {
            // The id is parsed from the decimal string written in isModuleReady.
            moduleId = Long.parseLong(notification.getData().get(moduleIdKey));
        }
        if (moduleId == -1) {
            return null;
        }
        PmModule module = ectx.getObjectFinder().findModule(moduleId);
        Map<String, String> retData = new HashMap<String, String>();
        // An unknown module gets an empty map rather than null, so the requester finds no
        // moduleReady key and reports not ready.
        if (module == null) {
            return retData;
        }
        retData.put(moduleReadyKey, Boolean.toString(module.isReady()));
        return retData;
    }

    @Override
    public void acquireLock(PmContext ectx) {
        // A thread that already holds the lock returns at once. The lock is never taken twice, so
        // its hold count stays at one and a single releaseLock frees it.
        if (!lock.isHeldByCurrentThread()) {
            lock.lock();
            if (groupStore != null) {
                try {
                    // The store lock is taken while the local lock is held, so at most one thread
                    // of this process waits on the store at a time.
                    groupStore.acquireGroupLock(engineManager.getLocalEngine());
                } catch (Throwable t) {
                    lock.unlock(); // rollback
                    IpmExceptionUtil.rethrow(t);
                }
            }
            // Listeners run with both locks held.
            notifyLockListeners(true);
        }
    }
 
    @Override
    public boolean acquireLock(PmContext ectx, int timeout) {
        // The timeout is given in seconds, so 3 becomes 3000 ms.
        long timeoutMS = timeout * 1000;
        long startTime = System.currentTimeMillis();
        if (!lock.isHeldByCurrentThread()) {
            try {
                // The untimed tryLock takes a free lock at once, even ahead of waiting threads.
                // Only if that fails does the timed wait begin, and that wait honours fairness.
                if (lock.tryLock() || lock.tryLock(timeoutMS, TimeUnit.MILLISECONDS)) {
                    long delta = System.currentTimeMillis() - startTime;
                    if (groupStore != null) {
                        try {
                            // The store gets what remains of the budget: with 3000 ms allowed and
                            // 1200 ms spent waiting locally, it gets 1800 ms.
                            if (!groupStore.acquireGroupLock(ectx.getLocalEngine(), 
                                    (timeoutMS - delta))) {
                                lock.unlock(); // rollback
                                // A store timeout releases the local lock, so a failed attempt
                                // leaves nothing held.
                                return false;
                            }
                        } catch (Throwable t) {
                            lock.unlock(); // rollback
                            IpmExceptionUtil.rethrow(t);
                        }
                    }
                    notifyLockListeners(true);
                    return true;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before reporting failure.
                Thread.currentThread().interrupt();
            }
            return false;
        }
        // A thread that already holds the lock gets false here, not true.
        return false;
    }
 
    @Override
    public void releaseLock(PmContext ectx) {
        try {
            // Only the holder releases the store lock and notifies, so listeners hear
            // groupUnLocked while the local lock is still held.
            if (lock.isHeldByCurrentThread()) {
                if (groupStore != null) {
                    groupStore.releaseGroupLock(ectx.getLocalEngine());
                }
                notifyLockListeners(false);
            }
        } finally {
            // The unlock is attempted even if the store release throws. A thread that does not
            // hold the lock leaves it untouched.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }
 
    @Override
    public boolean haveLock(PmContext ectx) {
        return lock.isHeldByCurrentThread();
    }

    /**
     * Listeners are called on the locking thread. add and remove need no lock, as the list is
     * copy-on-write.
     */
    private void notifyLockListeners(boolean locked) {
        // A listener that throws ends the loop, and the exception reaches the caller of
        // acquireLock or releaseLock.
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
        lockListeners.add(l);
    }
 
    @Override
    public void removeGroupLockListener(IpmGroupLockListener l) {
        lockListeners.remove(l);
    }

    private static PmDeploymentManager deploymentManagerOf(PmContext ectx) {
        // Deployment state comes from the caller's session, not from any field of this group.
        return ectx.getSession().getDeploymentManager();
    }
}
