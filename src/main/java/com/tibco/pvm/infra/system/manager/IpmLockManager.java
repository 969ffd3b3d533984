package com.tibco.pvm.infra.system.manager;

/**
 * Named lock acquisition.
 */
public interface IpmLockManager
{
    /**
     * Acquires the lock with the specified name.
     */
    void acquireLock(String entityId);
}
