/*
 * Implements IpmLockManager by passing each lock name straight to the IpmLockStore given at
 * construction; it keeps no lock state of its own.
 */
package com.tibco.pvm.infra.system.manager;

import com.tibco.pvm.infra.system.manager.store.IpmLockStore;

public class IpmLockManagerImpl implements IpmLockManager
{
    IpmLockStore lockStore;

    public IpmLockManagerImpl(IpmLockStore lockStore)
    {
        this.lockStore = lockStore;
    }

    @Override
    public void acquireLock(String lockName)
    {
        lockStore.acquireLock(lockName);
    }
}
