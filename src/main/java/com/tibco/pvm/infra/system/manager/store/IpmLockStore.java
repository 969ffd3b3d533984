package com.tibco.pvm.infra.system.manager.store;

import com.tibco.pvm.infra.system.util.IpmStore;

/**
 * Store backing IpmLockManager.
 */
public interface IpmLockStore extends IpmStore
{
    /**
     * Acquires the lock with the specified name.
     * 
     * @param entityId The name of the lock
     */
    void acquireLock(String entityId);
}
