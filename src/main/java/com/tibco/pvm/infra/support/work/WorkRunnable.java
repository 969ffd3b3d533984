package com.tibco.pvm.infra.support.work;

/**
 * A queue entry that the workers run; the work queue orders entries by getPriority.
 */
public interface WorkRunnable extends Runnable {
    /**
     * Return the worker priority used by the work queue.
     *
     * @return the worker priority
     */
    int getPriority();

}
