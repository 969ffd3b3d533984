/*
 * A named-lock contract with a blocking acquire, a timed acquire that returns a boolean, and a
 * release by name alone.
 */
package com.tibco.pvm.im.util.store;

import com.tibco.pvm.api.engine.PmEngine;

/**
 * General locking facility, used by ImGroupStore
 */
public interface ImLockStore {
    public void acquireLock(String lockName, PmEngine engine);
    public boolean acquireLock(String lockName, PmEngine engine, long timeout);
    public void releaseLock(String lockName);
}
