/*
 * Implements the group mutex by delegating to an ImLockStore under one fixed lock name,
 * MUTEX_GROUP, so every engine passed in contends for the same lock. The engine is forwarded when
 * acquiring, but release names only the lock.
 */
package com.tibco.pvm.im.util.store;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.infra.system.group.IpmGroupStore;

public class ImGroupStore
    implements IpmGroupStore
{
    private final ImLockStore lockStore;
    private static final String MUTEX_GROUP_NAME = "MUTEX_GROUP";

    public ImGroupStore(ImLockStore lockStore) {
        this.lockStore = lockStore;
    }
    @Override
    public void acquireGroupLock(PmEngine engine) {
        lockStore.acquireLock(MUTEX_GROUP_NAME, engine);
    }

    @Override
    public boolean acquireGroupLock(PmEngine engine, long timeout) {
        // The timeout arrives in milliseconds, as IpmGroupStore declares, and is passed on as is.
        return lockStore.acquireLock(MUTEX_GROUP_NAME, engine, timeout);
    }

    @Override
    public void releaseGroupLock(PmEngine engine) {
        lockStore.releaseLock(MUTEX_GROUP_NAME);
    }

}
