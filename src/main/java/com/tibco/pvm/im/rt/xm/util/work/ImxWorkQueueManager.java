/*
 * Holds pending work in a priority queue of ImxSTWorkRunnable wrappers and exposes that same queue
 * to workers as a queue of WorkRunnable. initialize must run before scheduleWork, since it
 * supplies the context and the per-run step count handed to every new runnable. Without it,
 * runnables get a null context and a step count of 0. The queue puts higher priority first and,
 * among equal priorities, the runnable created earlier first. activate and deactivate only flip
 * the flag that isActive reports.
 */
package com.tibco.pvm.im.rt.xm.util.work;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.services.engine.util.InMemEngineSettings;
import com.tibco.pvm.infra.support.work.Work;
import com.tibco.pvm.infra.support.work.WorkQueueManager;
import com.tibco.pvm.infra.support.work.WorkRunnable;
import com.tibco.pvm.infra.support.work.impl.ProcessWorkTracker;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

public class ImxWorkQueueManager implements WorkQueueManager, IpmInitializeAware 
{
    private static class WorkComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareRunnables((ImxSTWorkRunnable)o1, (ImxSTWorkRunnable)o2);
        }
    
        /**
         * Example: priorities 3 and 5 give 1, so 5 is taken first; with equal priorities,
         * timestamps 4 and 7 give -1, so 4 is taken first.
         */
        public int compareRunnables(ImxSTWorkRunnable o1, ImxSTWorkRunnable o2)
        {
            // greater priority numbers come first.
            // if two have the same priority then the older item wins.

            if (o1.getPriority() == o2.getPriority())
            {
                // same priority, base comparison on timestamp.
                if (o1.getTimestamp() < o2.getTimestamp())
                {
                    return -1;
                }
                else if (o1.getTimestamp() > o2.getTimestamp())
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
            // they don't have the same priority, base comparison on priority.
            if (o1.getPriority() < o2.getPriority())
            {
                return 1;
            }
            return -1;
        }

    }
    private static final WorkComparator priorityComparator = new WorkComparator();

    /**
     * Starts with capacity 10 and grows; the comparator casts its arguments, so only
     * ImxSTWorkRunnable elements may be added, including through getWorkQueue.
     */
    private final BlockingQueue<ImxSTWorkRunnable> workQueue = new PriorityBlockingQueue<ImxSTWorkRunnable>(10, priorityComparator);

    private boolean active;

    private PmContext context;
    
    /**
     * The number of steps allowed per task invocation.
     */
    private int stepCount;
    
    public ImxWorkQueueManager()
    {
    }
    
    public Priority getInitializationPriority() 
    {
        return Priority.NORMAL;
    }

    public void initialize(PmContext context, IpmSettingsManager settingsManager)
    {
        this.context = context;
        InMemEngineSettings engineSettings = settingsManager.getSettings("engine-inmemory", InMemEngineSettings.class);
        // The step count is read once from the "engine-inmemory" settings and copied into each
        // runnable when it is scheduled.
        this.stepCount = engineSettings.getStepCount();
    }

    public void scheduleWork(Work work, short priority, short requestType)
    {
        // Don't queue the current work unit, so that work does not queue itself to run again.
        Work currentWork = ProcessWorkTracker.getBoundWork();

        // Identity check against the work bound to the calling thread; the same work scheduled
        // twice from elsewhere yields two queued runnables.
        if (currentWork != work)
        {
            workQueue.add(new ImxSTWorkRunnable(context, work, priority, stepCount));
        }
    }

    public void activate(PmContext context)
    {
        this.active = true;
    }

    public void deactivate()
    {
        this.active = false;
    }

    public boolean isActive()
    {
        return this.active;
    }

    public BlockingQueue<WorkRunnable> getWorkQueue()
    {
        // The cast goes through Object because the two generic types are unrelated; callers get
        // the same live queue, not a copy.
        return (BlockingQueue<WorkRunnable>)(Object)workQueue;
    }
}
