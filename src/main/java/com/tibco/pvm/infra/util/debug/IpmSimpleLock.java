package com.tibco.pvm.infra.util.debug;

import java.util.concurrent.Semaphore;

/**
 * Simple lock implementation that must be acquired by a thread wanting to pause
 * (block), and must be released by another thread wanting to make another
 * thread unblock. <p>
 * This code does not worry about concurrent acquisition by more than one
 * thread.
 */
public class IpmSimpleLock {

    /**
     * Starts with zero permits and fair ordering, so the first block waits until some release
     * arrives.
     */
    private final Semaphore semaphore = new Semaphore(0, true);

    /**
     * Releases the lock.
     */
    public void release() {
        semaphore.release();
    }

    /**
     * Acquires the lock. Blocks until {@link #release()} is called by another
     * thread.
     * @throws InterruptedException
     */
    public void block() throws InterruptedException {
        // Permits left by releases made before this call are discarded, so an earlier release
        // cannot let this wait pass at once.
        semaphore.drainPermits();
        semaphore.acquire();
    }

}
