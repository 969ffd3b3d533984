package com.tibco.pvm.infra.support.work;

import com.tibco.pvm.api.session.PmContext;

import java.util.concurrent.TimeUnit;

/**
 * A unit of schedulable work that hands out work items one at a time and tracks whether it already
 * sits on the work queue. Callers should check isScheduled before queueing it again so the same
 * work is not queued twice.
 */
public interface Work {
    /**
     * Determines if the work is ready for processing.
     *
     * @param context the current engine context
     * @return true if the work is okay to process, otherwise false.
     */
    boolean isReady(PmContext context);

    /**
     * Set's whether this work has already been scheduled
     * in the work queue.
     *
     * @param scheduled whether the work is scheduled
     */
    void setIsScheduled(boolean scheduled);

    /**
     * If this work is already scheduled and put on a queue for work that
     * is running.
     *
     * @return True if the work is already scheduled as a runnable in a work queue.
     */
    public boolean isScheduled();

    /**
     * Returns the next work item that is ready to process, or null.
     *
     * @param waitTime time to wait for a work item
     * @param timeUnit the unit of time for the waitTime
     * @return a workItem or null
     */
    WorkItem getWorkItem(long waitTime, TimeUnit timeUnit);

    /**
     * Returns the next work item that is ready to process, or null.
     *
     * @return a workItem or null
     */
    WorkItem getWorkItem();

    /**
     * Returns the next work item that is ready to process, or null.
     *
     * @param hasher
     * @param queueNo
     * @return a workItem or null
     */
    WorkItem getWorkItem(boolean hasher, long queueNo);

    /**
     * Puts the given work item back for later execution.
     *
     * @param workItem
     */
    void rescheduleWorkItem(WorkItem workItem);

    /**
     * Reports a failed work item.
     *
     * @param context
     * @param workItemId the id of the failed work item
     * @param uncaught the cause of the failure
     */
    void workItemFailed(PmContext context, long workItemId, Throwable uncaught);

    /**
     * If this WorkUnit has work items that still need to be processed.
     *
     * @return true if there are more work items to process
     */
    boolean hasWorkItems();

    /**
     * Indicates if this work still needs to be processed.
     *
     * @param context the current engine context
     * @return true if there is work to process
     */
    boolean continueProcessing(PmContext context);

    /**
     * Work is done so do some clean up for the implemented work.
     * @param context
     */
    void doWorkPostProcessing(PmContext context);

    /**
     * The priority of the work.
     * @return the priority of the work
     */
    short getPriority();

    /**
     * Indicates if this work has a final event.
     *
     * @param context the current engine context
     * @return true if this work has a final event
     */
    boolean hasFinalEvent(PmContext context);

    /**
     * Marks this work as failed.
     *
     * @param context the current engine context
     */
    void markFailed(PmContext context);

    /**
     * Marks this work as halted.
     *
     * @param context the current engine context
     */
    void markHalted(PmContext context);

    /**
     * Marks this work as suspended.
     *
     * @param context
     */
    void markSuspended(PmContext context);

    /**
     * Puts this work back on the work queue.
     *
     * @param context the current engine context
     */
    void rescheduleWork(PmContext context);

    /**
     * Called when a thread starts running this work. Each bound call should be paired with unbound
     * on the same thread, because the bound state is held per thread.
     */
    void bound();

    /**
     * Undoes bound on the current thread; call it in a finally block so a failed run leaves no
     * stale binding behind on a pooled thread.
     */
    void unbound();

    /**
     * Unpauses all paused work of the given process.
     *
     * @param context the current engine context
     * @param processId the process id
     */
    void unpauseAll(PmContext context, long processId);
}
