/*
 * Keeps a per-process queue of pending work items, ordered by descending priority then ascending
 * timestamp, and hands this work object to a WorkQueueManager for execution by a thread pool.
 * scheduleModelEvent and scheduleLifeCycleEvent notify the optional listener and pick a priority
 * from the main process. Then, under the inherited LOCK, they enqueue an item built by the
 * subclass's newWorkItem and call scheduleWork. scheduleWork submits the work only while
 * m_scheduled is false, sets that flag, and holds back submission while the main process is paged
 * out. Workers take items through getWorkItem or getLifeCycleWorkItem, and rescheduleWork either
 * resubmits the work when items remain or releases it when the queue is empty.
 */
package com.tibco.pvm.im.shared.util;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmEventListener;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.event.IpmLifeCycleEvent;
import com.tibco.pvm.infra.support.work.WorkItem;
import com.tibco.pvm.infra.support.work.WorkQueueManager;
import com.tibco.pvm.infra.support.work.impl.BaseProcessWork;
import com.tibco.pvm.infra.support.work.impl.ProcessWorkTracker;
import com.tibco.pvm.infra.support.work.impl.WorkItemAbstract;
import com.tibco.pvm.util.PmCodeTranslator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public abstract class ImProcessWork extends BaseProcessWork {
    /**
     * Orders work items by descending priority, then by ascending timestamp.
     */
    private static class WorkItemComparator implements Serializable, Comparator
    {
        private static final long serialVersionUID = 1;

        /**
         * Returns -1 when item1 should be taken first. For priorities 5 and 3, the priority-5 item
         * wins whatever its timestamp. At equal priority 2, timestamps 100 and 200 give -1, so the
         * older item goes first.
         */
        public int compareWorkItems(WorkItemAbstract item1, WorkItemAbstract item2)
        {
            // Items with equal priority and equal timestamps compare as equal, so ties among
            // same-timestamp items have no set order.
            if (item1.getPriority() == item2.getPriority())
            {
                if (item1.getTimestamp() < item2.getTimestamp())
                    return -1;
                else if (item1.getTimestamp() > item2.getTimestamp())
                    return  1;
                else
                    return  0;
            }
            else
            {
                if (item1.getPriority() > item2.getPriority())
                    return -1;
                else
                    return 1;
            }
        }

        /**
         * Raw Comparator entry point used by the PriorityQueue and by Collections.sort; any
         * element that is not a WorkItemAbstract fails the cast with ClassCastException.
         */
        public int compare(Object item1, Object item2)
        {
            return compareWorkItems((WorkItemAbstract)item1, (WorkItemAbstract) item2);
        }
    }

    /**
     * Leaves the queue, manager, listener and logger null, so the queue and logging methods here
     * throw NullPointerException on an instance built this way.
     */
    protected ImProcessWork() {}

    protected ImProcessWork(
            PmProcessInstance masterProcess,
            WorkQueueManager queueManager,
            PmEventListener eventListener,
            Logger log)
    {
        super(masterProcess);
        // The initial capacity of 5 only sizes the backing array; the queue grows as items are
        // added and orders them with the shared comparator.
        m_workItemQueue = new PriorityQueue<WorkItemAbstract>(5, WORK_ITEM_COMPARATOR);
        m_workQueueManager = queueManager;
        m_eventListener = eventListener;
        LOG = log;
    }

    /**
     * Builds the item through the subclass factory and offers it to the queue; it takes no lock
     * itself, and both schedule methods call it while holding LOCK.
     */
    protected void enqueueWorkItem(
            PmWorkUnit target,
            PmObjectEvent<PmWorkUnit> event,
            short priority,
            int details,
            Boolean interruptable)
    {
        WorkItemAbstract workItem = newWorkItem(target, event, priority, details, interruptable);
        m_workItemQueue.offer(workItem);
    }

    protected abstract WorkItemAbstract newWorkItem(
            PmWorkUnit target,
            PmObjectEvent<PmWorkUnit> event,
            short eventType,
            int eventCount,
            Boolean interruptable);

    /**
     * Enqueue the workItem on the queue and schedule this ProcessWork for execution on the ThreadPool if it
     * is not currently scheduled and not bound to the current thread.
     */
    public void scheduleModelEvent(
            PmContext context,
            PmWorkUnit target,
            PmModelEvent event,
            short eventCount,
            int details,
            Boolean interruptable)
    {
        // The listener is told of every event, including events for a process already deleted,
        // because notification comes before the deletion check.
        if (m_eventListener != null)
        {
            m_eventListener.onModelEvent(target, event);
        }

        // m_masterProcess is read once into a local so that the null check and the later priority
        // lookups use the same reference.
        PmProcessInstance pi = m_masterProcess;

        // Has the process been deleted, if so then nothing to do
        if (pi == null)
        {
	        LOG.warn(
               String.format(
                   "ModelEvent %s not scheduled, Process %s has been deleted",
                   event,
                   getQueueId()));
            return;
        }

        if (LOG.isTraceEnabled())
            LOG.trace(
                    String.format(
                            "Enqueue ModelEvent [queue= %d]: target:%s, event:%s",
                            getQueueId(), target, event));

        // determine priority to use
        Integer overridePriority = pi.getOverridePriorityInt(context);
        // An override priority, when set, takes precedence over the process priority. Either value
        // is narrowed to short, so 40000 becomes -25536.
        short rqPriority = overridePriority == null ?
                (short) pi.getPriorityInt(context) : overridePriority.shortValue();

        // Holding LOCK across enqueue and scheduleWork keeps the queue contents and m_scheduled
        // consistent with concurrent callers and with the dequeue methods, which take the same
        // lock.
        synchronized(LOCK)
        {
            // eventCount is passed in the priority position, so the item's queue order follows
            // that value rather than rqPriority.
            enqueueWorkItem(target, (PmObjectEvent) event, eventCount, details, interruptable);
            short requestType;
            // MODEL events always use request type 103; other event types are mapped by
            // toRequestType, so code 16, for example, gives 110.
            if (event.getEventType() == PmObjectEvent.Type.MODEL)
                requestType = (short) 103;
            else
                requestType = toRequestType(event.getEventCode());
            scheduleWork(context, (PmObjectEvent) event, requestType, rqPriority);
        }
    }

    public void scheduleLifeCycleEvent(
            PmContext context,
            PmProcessInstance pi,
            IpmLifeCycleEvent event)
    {
        if (m_eventListener != null)
        {
            m_eventListener.onLifecycleEvent(pi, event);
        }

        PmProcessInstance pmaster = m_masterProcess;

        // Has the process been deleted, if so then nothing to do
        if (pmaster == null)
        {
            LOG.warn(
                    String.format(
                            "LifeCycleEvent %s not scheduled, Process %s has been deleted",
                            event,
                            getQueueId()));
            return;
        }

        if (LOG.isTraceEnabled())
        {
            // Tracing is skipped when context is null because the code translator comes from the
            // context.
            if (context != null)
            {
                PmCodeTranslator eventTrans = context.getCodeTranslator(PmCodeTranslator.Type.LIFECYCLE_EVENT);
                LOG.trace(
                        String.format(
                                "Enqueue LifeCycle Event '%s' on Process: %s",
                                eventTrans.fromCode(event.getEventCode()),
                                pi.getName(context)));
            }
        }

        // determine priority to use
        Integer overridePriority = pmaster.getOverridePriorityInt(context);
        short rqPriority = overridePriority == null ?
                (short) pmaster.getPriorityInt(context) : overridePriority.shortValue();

        synchronized(LOCK)
        {
            // Lifecycle items carry the event's own priority, details 0 and interruptable FALSE.
            enqueueWorkItem(pi, (PmObjectEvent) event, event.getPriority(), 0, Boolean.FALSE);
            short requestType;
            if (event.getEventType() == PmObjectEvent.Type.MODEL)
                requestType = (short) 103;
            else
                requestType = toRequestType(event.getEventCode());

            // If the main process is paged out, the event was queued for later processing
            // upon paging-in, do not schedule work into the thread pool now
            if (pi.isPagedOut())
                return;

            scheduleWork(context, (PmObjectEvent) event, requestType, rqPriority);
        }
    }

    /**
     * Takes out the best lifecycle item rather than the queue head, leaving model items in place;
     * returns null when no lifecycle item is queued.
     */
    public WorkItem getLifeCycleWorkItem()
    {
        List wiItems = null;
        WorkItemAbstract wiItem = null;
        synchronized(LOCK)
        {
            // PriorityQueue iteration follows no priority order, so the first match cannot simply
            // be taken as the best one.
            for (WorkItemAbstract wi : m_workItemQueue)
            {
                if (wi.getEvent(null).getEventType() == PmObjectEvent.Type.LIFECYCLE)
                {
                    if (wiItem == null)
                        wiItem = wi;
                    else
                    {
                        // The list is only built once a second lifecycle item appears, so the
                        // single-item case allocates nothing.
                        if (wiItems == null)
                        {
                            wiItems = new ArrayList(5);
                            wiItems.add(wiItem);
                        }
                        wiItems.add(wi);
                    }
                }
            }
            if (wiItem == null)
                return null;
            if (wiItems!= null)
            {
                // Sorting with the queue's comparator puts the highest-priority, oldest lifecycle
                // item at index 0; for priorities 2 and 7, the priority-7 item is chosen.
                Collections.sort(wiItems, WORK_ITEM_COMPARATOR);
                wiItem = (WorkItemAbstract) wiItems.get(0);
            }
            // Removing the chosen item keeps getWorkItem from handing it out again.
            m_workItemQueue.remove(wiItem);
            return wiItem;
        }
    }

    /**
     * Returns true only when the work was submitted or counted as scheduled. It returns false when
     * the current thread already runs this work, the work is already scheduled, the process is
     * deleted, or a paged-out case does not qualify.
     */
    protected boolean scheduleWork(
            PmContext context,
            PmObjectEvent<PmWorkUnit> event,
            short rqType,
            short rqPriority)
    {
        boolean scheduled = false;

        // The bound-work check stops a thread that is currently running this work from submitting
        // it again.
        if (ProcessWorkTracker.getBoundWork() != this && !m_scheduled)
        {
            PmProcessInstance pmaster = m_masterProcess;
            if (pmaster != null)
            {
                // If the main process is paged out, no more work is immediate scheduled here.
                if (pmaster.isPagedOut())
                {
                    // While the process is paged out, only event code 20 with request type 103 and
                    // a non-null context counts as scheduled. It calls workScheduled but neither
                    // sets m_scheduled nor submits to the manager.
                    if (context != null && event != null && event.getEventCode() == 20)
                    {
                        if (rqType == (short) 103)
                        {
                            workScheduled(context,pmaster);
                            return true;
                        }
                    }
                }
                else
                {
                    workScheduled(context,pmaster);

                    // m_scheduled is set before submission, so a second caller holding LOCK will
                    // not submit the work again.
                    m_scheduled = true;
                    m_workQueueManager.scheduleWork(this, rqPriority, rqType);
                    scheduled = true;
                }
            }
        }
        return scheduled;
    }

    public void rescheduleWorkItem(WorkItem ti)
    {
        synchronized(LOCK)
        {
            WorkItemAbstract abti = (WorkItemAbstract) ti;
            // The item's timestamp is refreshed before it is offered again, so among items of
            // equal priority it is ordered by the new value rather than its first enqueue time.
            abti.updateTimestamp();
            m_workItemQueue.offer(abti);

            // Passing a null context and event means a paged-out process never counts as scheduled
            // here; the item's own priority serves as the request priority.
            scheduleWork(
                    null,
                    null,
                    (short) 103,
                    abti.getPriority());
        }
    }

    /**
     * Submits the work when items remain and m_scheduled is false. Calls workReleased when the
     * queue is empty and the process exists. Does nothing when the work is already scheduled with
     * items pending.
     */
    public void rescheduleWork(PmContext context)
    {
        synchronized(LOCK)
        {
            boolean hasWork = !m_workItemQueue.isEmpty();
            PmProcessInstance pi = m_masterProcess;

            if (!m_scheduled && hasWork)
            {
                if (pi != null)
                {
                    try
                    {
                        // This path uses the process's base priority read with a null context and
                        // ignores any override priority, unlike the two schedule methods.
                        m_workQueueManager.scheduleWork(
                                this,
                                (short) pi.getPriorityInt(null),
                                (short) 103);
                        // If submission throws, the exception is dropped and m_scheduled stays
                        // false, so a later rescheduleWork call submits again.
                        m_scheduled = true;
                    }
                    catch(Exception e) {}
                }
            }
            else if (!hasWork && pi != null)
            {
                workReleased(pi);
            }
        }
    }

    /**
     * Empty hook that rescheduleWork calls when the queue is empty; subclasses override it.
     */
    protected void workReleased(PmProcessInstance master)
    {
    }

    /**
     * Empty hook that scheduleWork calls just before the work counts as scheduled, including in
     * the paged-out code 20 case.
     */
    protected void workScheduled(PmContext context, PmProcessInstance master)
    {
    }

    /**
     * The timeout and unit are not used: poll returns the head item at once, or null when the
     * queue is empty.
     */
    public WorkItem getWorkItem(long timeout, TimeUnit timeunit)
    {
        WorkItem wi;
        synchronized(LOCK)
        {
            wi = m_workItemQueue.poll();
        }
        if (LOG.isTraceEnabled())
            LOG.trace(String.format("Dequeue WorkItem [queue= %d]: %s", getQueueId(), wi));
        return wi;
    }

    public WorkItem getWorkItem()
    {
        WorkItem result = getWorkItem(0L, TimeUnit.NANOSECONDS);
        // Only a non-null item gets this work set as its owner before it is returned.
        if (result != null)
            ((WorkItemAbstract) result).setWork(this);
        return result;
    }

    public WorkItem getWorkItem(boolean hasher, long queueNo)
    {
        return null;
    }

    public void workItemFailed(PmContext context, long id, Throwable reason)
    {
        LOG.warn("WorkItem Failed");
    }

    public boolean hasWorkItems()
    {
        synchronized(LOCK)
        {
            return !m_workItemQueue.isEmpty();
        }
    }

    /**
     * Reports whether any queued lifecycle event has code 16 or higher; events are read with a
     * null context.
     */
    public boolean hasFinalEvent(PmContext context)
    {
        boolean hasFinal = false;
        synchronized(LOCK)
        {
            for (WorkItemAbstract workItem : m_workItemQueue)
            {
                PmObjectEvent event = workItem.getEvent(null);
                if( event.getEventType() == PmObjectEvent.Type.LIFECYCLE )
                {
                    if( event.getEventCode() >= 16 )
                    {
                        hasFinal = true;
                        break;
                    }
                }
            }
        }
        return hasFinal;
    }

    protected void flushWorkItems()
    {
        synchronized(LOCK)
        {
            m_workItemQueue.clear();
        }
    }

    protected void flushWorkItem(long id)
    {
        synchronized(LOCK)
        {
        	WorkItemAbstract itemToRemove = null;
            for (WorkItemAbstract workItem : m_workItemQueue)
            {
                // Only the first item with a matching id is removed; later items with the same id
                // stay queued.
                if (workItem.getId() == id)
                {
                	itemToRemove = workItem;
                	break;
                }
            }
            if(itemToRemove != null)
            	m_workItemQueue.remove(itemToRemove);
        }
    }

    protected boolean queueContainsLifeCycleEvent(PmContext context, Short lcEventCode)
    {
        boolean foundLifeCycle = false;
        synchronized(LOCK)
        {
            for (WorkItemAbstract workItem : m_workItemQueue)
            {
                PmObjectEvent event = workItem.getEvent(context);
                if( event.getEventType() == PmObjectEvent.Type.LIFECYCLE )
                {
                    // A null lcEventCode matches any lifecycle event; otherwise its value must
                    // equal the event code.
                    if( lcEventCode == null || (lcEventCode != null && lcEventCode.intValue() == event.getEventCode()) )
                    {
                        foundLifeCycle = true;
                        break;
                    }
                }
            }
        }

        return foundLifeCycle;
    }

    public void clearPendingEvents(PmContext context, PmTask target, Integer eventCode)
    {
        // Matches are gathered first and removed afterwards, because removing from a PriorityQueue
        // while iterating it would fail with ConcurrentModificationException.
        List           toRemove   = new ArrayList();
        synchronized(LOCK)
        {
            for (WorkItemAbstract workItem : m_workItemQueue)
            {
                if( ((Object) workItem.getTarget(context)).equals(target) )
                {
                    // A null eventCode removes every queued item for the target.
                    if( eventCode == null || eventCode.equals(workItem.getEvent(context).getEventCode()) )
                    {
                        toRemove.add(workItem);
                    }
                }
            }

            m_workItemQueue.removeAll(toRemove);
        }
    }

    protected void doneProcessingWork(PmContext controlContext, short currentLifeCycleStatus)
    {
        // -1 marks a deleted main process
        if (currentLifeCycleStatus == -1)
        {
            // This branch logs without checking the trace level or using the code translator, as
            // there is no status to translate; slf4j still drops the message when trace is off.
            LOG.trace(
                    String.format(
                            "No more queued events for ProcessQueue[id:%s], Main Process is DELETED",
                            m_queueId));
        }
        else if (LOG.isTraceEnabled())
        {
            String status = controlContext.getCodeTranslator(PmCodeTranslator.Type.LIFECYCLE_STATUS).fromCode(currentLifeCycleStatus);
            LOG.trace(
                    String.format(
                            "No more queued events for ProcessQueue[id:%s], Main Process is %s",
                            m_queueId, status));
        }
    }

    /**
     * Logger supplied by the subclass through the constructor rather than a static one for this
     * class.
     */
    protected Logger LOG;

    // Maps a lifecycle event code to the work queue request type
    private static short toRequestType(int eventCode)
    {
        short requestType;
        // Code 1 gives 101; codes 16, 32 and 64 give 110; every other code, such as 2 or 20, gives
        // 103.
        switch (eventCode)
        {
            case 1:
                requestType = 101;
                break;
            case 16:
            case 32:
            case 64:
                requestType = 110;
                break;
            default:
                requestType = 103;
        }

        return requestType;
    }

    protected WorkQueueManager m_workQueueManager;
    protected PmEventListener m_eventListener;
    /**
     * Queue of pending items; every access in this class except inside enqueueWorkItem itself
     * takes LOCK.
     */
    protected Queue<WorkItemAbstract> m_workItemQueue;

    /**
     * One stateless comparator instance serves both the queue and the sort in
     * getLifeCycleWorkItem.
     */
    private static final WorkItemComparator WORK_ITEM_COMPARATOR = new WorkItemComparator();
}
