/*
 * Adds a pause gate to the JDK scheduled pool. suspend() raises a flag, and each worker checks it
 * in beforeExecute just before it starts its next task, waiting on a condition until resume()
 * clears the flag and wakes all waiters. Tasks that are already running finish normally, so only
 * the start of later tasks is held back. The flag is changed under the same lock the workers wait
 * on, so a resume cannot fall between a worker's check and its wait.
 */
package com.tibco.pvm.infra.util;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>Class Name: IpmScheduledThreadPoolExecutor</p>
 * <p>Description: This is a ScheduledThreadPoolExecutor with some additional methods to facilitate suspending and resuming
 * the pool.</p>
 *
 */
public class IpmScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
    private final AtomicBoolean suspended = new AtomicBoolean(false);
    private final ReentrantLock pauseLock = new ReentrantLock();
    private final Condition resumeCondition = pauseLock.newCondition();

    public IpmScheduledThreadPoolExecutor(int corePoolSize) {
        super(corePoolSize);
    }

    public IpmScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
    }

    public IpmScheduledThreadPoolExecutor(int corePoolSize, RejectedExecutionHandler handler) {
        super(corePoolSize, handler);
    }

    public IpmScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(corePoolSize, threadFactory, handler);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        pauseLock.lock();
        try {
            // suspension point
            while (suspended.get()) {
                // The loop checks the flag again after every wakeup, which covers spurious wakeups
                // and a suspend issued again before the worker runs.
                resumeCondition.await();
            }
        } catch (InterruptedException e) {
            // await clears the interrupt status, so it is set again here; the task then starts
            // without waiting further.
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }

        super.beforeExecute(t, r);
    }

    /**
     * Suspend the thread pool, will block after the currently running tasks complete
     */
    public void suspend() {
        pauseLock.lock();
        try {
            suspended.set(true);
        } finally {
            pauseLock.unlock();
        }
    }

    /**
     * Resume the thread pool if it is suspended
     */
    public void resume() {
        pauseLock.lock();
        try {
            suspended.set(false);
            resumeCondition.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }
}
