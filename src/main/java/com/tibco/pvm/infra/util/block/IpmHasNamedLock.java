/*
 * Implemented by blocks that name a lock to take before running.
 */
package com.tibco.pvm.infra.util.block;

public interface IpmHasNamedLock {
    public String getLockName();
}
