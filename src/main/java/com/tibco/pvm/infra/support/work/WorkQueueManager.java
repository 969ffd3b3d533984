package com.tibco.pvm.infra.support.work;

import com.tibco.pvm.api.session.PmContext;

import java.util.concurrent.BlockingQueue;

/**
 * Owns the queue of WorkRunnable instances that carry out scheduled Work. The queue number and
 * priority passed to scheduleWork choose where the work is placed.
 */
public interface WorkQueueManager {
    /**
     * Places the work on the work queue.
     *
     * @param work
     * @param queue
     * @param priority
     */
    void scheduleWork( Work work, short queue, short priority );

    /**
     * Starts the manager with the given engine context; isActive reports whether it is running.
     */
    void activate(PmContext context);

    void deactivate();

    boolean isActive();

    /**
     * Exposes the live queue itself, so anything added or taken through it bypasses scheduleWork.
     */
    BlockingQueue<WorkRunnable> getWorkQueue();
}
