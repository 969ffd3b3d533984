/*
 * Keeps a single priority queue of runnables that wrap work scheduled for in-memory processes.
 * scheduleWork wraps each work in an ImrSTWorkRunnable bound to the context captured at
 * initialize. getWorkQueue hands the live queue to whatever drains it. The active flag is only
 * recorded and is not consulted when scheduling.
 */
package com.tibco.pvm.im.rt.imr.util.work;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.support.work.Work;
import com.tibco.pvm.infra.support.work.WorkQueueManager;
import com.tibco.pvm.infra.support.work.WorkRunnable;
import com.tibco.pvm.infra.support.work.impl.ProcessWorkTracker;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

public class ImrWorkQueueManager implements WorkQueueManager, IpmInitializeAware {

    /**
     * Custom comparator to sort the work queue based on priority.
     * <p>
     * Work runnables with a greater priority value are ordered before those with a smaller one; equal priorities
     * compare as equal.
     */
    private static class WorkComparator implements Comparator {

        public int compareWork(WorkRunnable o1, WorkRunnable o2) {
            if ((o1.getPriority()) == (o2.getPriority())) {
                return 0;
            }
            
            // Smaller values sort later: for priorities 5 and 2, compare(5, 2) returns -1, so 5
            // comes first, and ties have no fixed order in the queue.
            if ((o1.getPriority() < o2.getPriority())) {
                return 1;
            }
            
            return -1;
        }

        @Override
        public int compare(Object o, Object o1) {
            return compareWork((WorkRunnable) o, (WorkRunnable) o1);
        }
    }

    // runtime storage for the queue of work runnables, ordered by priority
    private final BlockingQueue<WorkRunnable> m_workQueue = new PriorityBlockingQueue<WorkRunnable>(
            10, WORK_COMPARATOR);

    private boolean m_active;

    /**
     * Static, so it is set before the instance queue above is built even though it appears after
     * it.
     */
    private static final WorkComparator WORK_COMPARATOR = new WorkComparator(); // orders the work queue

    // instance variables
    private PmContext m_context;


    @Override
    public IpmInitializeAware.Priority getInitializationPriority() {
        return IpmInitializeAware.Priority.NORMAL;
    }

    @Override
    public void initialize(PmContext context, IpmSettingsManager ttsm) {
        // Runnables created before initialize get a null context.
        m_context = context;
    }

    @Override
    public void scheduleWork(Work work, short priority, short requestType) {
        // Work that ProcessWorkTracker reports as bound is not queued again, the priority becomes
        // the runnable's priority, and requestType is unused.
        if (ProcessWorkTracker.getBoundWork() != work) {
            m_workQueue.add(new ImrSTWorkRunnable(m_context, work, priority));
        }
    }

    @Override
    public void activate(PmContext context) {
        m_active = true;
    }

    @Override
    public void deactivate() {
        m_active = false;
    }

    @Override
    public boolean isActive() {
        return m_active;
    }

    public BlockingQueue<WorkRunnable> getWorkQueue() {
        return m_workQueue;
    }

}
