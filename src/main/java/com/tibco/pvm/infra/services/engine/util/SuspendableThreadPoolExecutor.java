package com.tibco.pvm.infra.services.engine.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A ThreadPoolExecutor that can be suspended and resumed: while suspended, workers hold each task
 * they take before running it, until resume.
 */
public class SuspendableThreadPoolExecutor extends ThreadPoolExecutor {
    private final AtomicBoolean suspended = new AtomicBoolean(false);
    private final ReentrantLock pauseLock = new ReentrantLock();
    private final Condition resumeCondition = pauseLock.newCondition();

    public SuspendableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        pauseLock.lock();
        try {
            // suspension point
            while (suspended.get()) {
                resumeCondition.await();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored on the worker thread, and the task then runs.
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
