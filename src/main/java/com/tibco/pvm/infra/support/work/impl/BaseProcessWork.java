package com.tibco.pvm.infra.support.work.impl;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.util.IpmPriority;
import com.tibco.pvm.infra.api.util.lifecycle.IpmLifeCycleDelagator;
import com.tibco.pvm.infra.support.work.WorkHolder;
import com.tibco.pvm.infra.support.work.WorkItem;
import com.tibco.pvm.infra.util.ProcessWork;

/**
 * Base Work for a single process instance. Whether processing continues depends on the master
 * process's lifecycle status, and a missing master process is treated as deleted.
 */
public abstract class BaseProcessWork implements ProcessWork {
    /**
     * Sentinel that getLifeCycleStatus returns when there is no master process. It lies outside
     * the real status codes, which are 0 or higher.
     */
    protected static final short PROCESS_DELETED = -1;

    /**
     * Guards m_scheduled so setIsScheduled and isScheduled see a consistent value across threads.
     */
    protected final Object LOCK = new Object();

    protected PmProcessInstance m_masterProcess;

    // This flag indicates if this process has already been queued in the work queue.
    protected boolean m_scheduled;

    /**
     * Last status read by okToContinue; it is refreshed on every call.
     */
    protected short m_status;
    protected long m_queueId;
    protected long m_moduleId;

    protected BaseProcessWork( )
    {
    }

    /**
     * A null masterProcess leaves the queue and module ids at 0, and getLifeCycleStatus then
     * reports PROCESS_DELETED.
     */
    protected BaseProcessWork(PmProcessInstance masterProcess )
    {
        if( masterProcess != null )
        {
            setMasterProcess(masterProcess);
        }
    }

    /**
     * The queue id is the process's primary id, so all work for one process shares a queue key.
     * The owner id becomes the module id.
     */
    protected void setMasterProcess(PmProcessInstance masterProcess )
    {
        m_masterProcess = masterProcess;
        m_queueId = masterProcess.getId().getPrimaryId();
        m_moduleId = masterProcess.getId().getOwnerId();
    }

    @Override
    public boolean isReady(PmContext context)
    {
        return true;
    }

    @Override
    public boolean continueProcessing(PmContext context)
    {
        boolean continueProcessing = false;
        // With no work items left, stop without reading the lifecycle status at all.
        if( hasWorkItems() )
        {
            continueProcessing = okToContinue( context );
        }

        return continueProcessing;
    }

    /**
     * @param context - current engine session
     * @return if all the conditions are met for processing work items.
     */
    protected boolean okToContinue(PmContext context)
    {
        boolean continueProcessing = true;

        m_status = getLifeCycleStatus(context);

        // Status codes used below: 100 means running, 500 and above means finished (done, aborted
        // or failed), and 200, 300 and 0 are held or not started. Any other status keeps
        // processing.
        if( m_status == PROCESS_DELETED ) {
            return false; // stop the work if the process is deleted
        }

        // Check if is running
        if ( m_status != 100 )
        {
            // if it's a done state then continue processing while we
            // have a finish event
            if( m_status >= 500 )
            {
                // A finished process only goes on while a lifecycle event with code 2000 is still
                // queued. Otherwise its remaining items are dropped so the work can end.
                continueProcessing = queueContainsLifeCycleEvent( context, (short) 2000 );
                if( !continueProcessing )
                {
                    flushWorkItems();
                }
            }
            else if( m_status == 200 || m_status == 300 || m_status == 0 )
            {
                // A suspended, halted or unstarted process goes on only if some lifecycle event
                // (null means any) is queued, for example a resume or a start.
                continueProcessing = queueContainsLifeCycleEvent( context, null );
            } // else continue as before
        }
        return continueProcessing;
    }

    /**
     * Flush all work items in the work of this process
     */
    protected abstract void flushWorkItems();

    /**
     * Flush the work item with the given id.
     * @param processId - the id
     */
    protected abstract void flushWorkItem(long processId);

    /**
     * Returns whether the queue contains the given lifecycle event.
     */
    protected abstract boolean queueContainsLifeCycleEvent(PmContext context, Short lifeCycleEvent);

    protected abstract void doneProcessingWork(PmContext context, short status);

    @Override
    public void doWorkPostProcessing(PmContext context) {
        // The status is read again here rather than reusing m_status, because it may have changed
        // since okToContinue ran.
        final short status = getLifeCycleStatus(context);
        doneProcessingWork(context, status);
    }

    /**
     * Sets the lifecycle status of the master process to suspended.
     */
    @Override
    public void markSuspended(PmContext context) {
        ((IpmLifeCycleDelagator)m_masterProcess).setLifeCycleStatus(context, (short) 200);
    }

    /**
     * The status is set to 700 before doneProcessingWork runs, and the queued items are flushed
     * only after that. Swapping the order would let post-processing see the old status or an
     * already empty queue.
     */
    @Override
    public void markFailed(PmContext context) {
        ((IpmLifeCycleDelagator)m_masterProcess).setLifeCycleStatus(context, (short) 700);
        doneProcessingWork(context, (short) 700);
        flushWorkItems();
    }

    /**
     * Unlike markFailed, this keeps the queued items, since a halted process (300) can be resumed
     * later.
     */
    @Override
    public void markHalted(PmContext context) {
        ((IpmLifeCycleDelagator)m_masterProcess).setLifeCycleStatus(context, (short) 300);
        doneProcessingWork(context, (short) 300);
    }

    @Override
    public short getPriority()
    {
        return IpmPriority.NORMAL.toCode();
    }

    protected short getLifeCycleStatus(PmContext context)
    {
        if (m_masterProcess == null) {
            return PROCESS_DELETED;
        } else {
            return m_masterProcess.getLifeCycleStatus(context);
        }
    }

    @Override
    public long getQueueId()
    {
        return m_queueId;
    }

    @Override
    public long getOwnerModuleId()
    {
        return m_moduleId;
    }

    @Override
    public Object invokeModelEvent(PmContext context, PmWorkUnit target, PmModelEvent event) {
        return null;
    }

    @Override
    public WorkItem getLifeCycleWorkItem() {
        return null;
    }

    @Override
    public void refresh(PmProcessInstance process)
    {

    }

    @Override
    public PmProcessInstance getMasterProcess()
    {
        return m_masterProcess;
    }

    @Override
    public void rescheduleWorkItem(WorkItem workItem) { }

    @Override
    public void setIsScheduled(boolean scheduled)
    {
        // Scheduling state changes only under LOCK; isScheduled reads it under the same lock.
        synchronized (LOCK)
        {
            m_scheduled = scheduled;
        }
    }

    @Override
    public boolean isScheduled()
    {
        synchronized (LOCK)
        {
            return m_scheduled;
        }
    }

    @Override
    public void bound() {
        // Records this work as the current thread's bound work so ProcessWorkTracker.getBoundWork
        // can find it while it runs.
        ProcessWorkTracker.setBoundWork(this);
        // Notify the process that its work is in progress.
        // The master process may be null at this point.
        if (m_masterProcess instanceof WorkHolder) {
            ((WorkHolder) m_masterProcess).startWorking();
        }
    }

    @Override
    public void unbound() {
        // Removes the thread-local binding so the next task on a pooled thread does not see this
        // work.
        ProcessWorkTracker.clearBoundWork();
        // The master process may be null at this point.
        if (m_masterProcess instanceof WorkHolder) {
            ((WorkHolder) m_masterProcess).stopWorking();
        }
    }

    @Override
    public void clearFinalize(PmContext context, PmProcessInstance process)
    {
    }

    /**
     * Does nothing here.
     *
     * @param context
     * @param processId
     */
    @Override
    public void unpauseAll(PmContext context, long processId) { }
}
