/*
 * A runnable block that also names its lock.
 */
package com.tibco.pvm.infra.util.block;

public interface IpmLockedRunnable<T> extends IpmHasNamedLock, IpmRunnable<T> {
}
