/*
 * Runs one unit of queued work on a worker thread, executing its work items one at a time, each
 * inside its own internal transaction, and deciding when to give the thread back. run resets the
 * per-run counters and hands off to the superclass run only when the work reports it is ready.
 * doWorkBlock pulls items from the work and keeps a control block open once an item with the low
 * details bit arrives. While that block is open, items from other blocks are put back, and outside
 * it the run ends after the configured step count. Failures roll the transaction back and then
 * suspend, fail or halt the work, or suspend the engine when its backend is gone. Each instance
 * takes a rising timestamp from a shared counter, which the queue uses for ordering.
 */
package com.tibco.pvm.im.rt.xm.util.work;

import com.tibco.pvm.api.behavior.util.PmBehaviorFault;
import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.api.engine.util.PmEngineFault;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.services.engine.impl.STWorkRunnable;
import com.tibco.pvm.infra.support.work.Work;
import com.tibco.pvm.infra.support.work.WorkItem;
import com.tibco.pvm.infra.system.util.IpmTxBlock;
import com.tibco.pvm.infra.util.ProcessWork;
import com.tibco.pvm.infra.util.db.IpmSuspendable;
import com.tibco.pvm.infra.util.tx.IpmTxManager;

import java.util.concurrent.atomic.AtomicLong;

public class ImxSTWorkRunnable extends STWorkRunnable
{
    /**
     * Marks the step limit, block id and pending item id as not set; a step limit of UNSET turns
     * off the per-run step cap.
     */
    final static private int UNSET = -1;

    /**
     * Shared by all instances; incrementAndGet gives each new runnable a larger timestamp than the
     * one before, e.g. 1 then 2, so among equal priorities the older runnable sorts first.
     */
    final static private AtomicLong timestampCounter = new AtomicLong();

    /**
     * The number of steps allowed per task invocation.
     */
    private int stepCountLimit = UNSET;

    /**
     * Items executed since the last run; run resets it and doWorkBlock compares it with
     * stepCountLimit.
     */
    private int stepsExecuted;

    /**
     * True while a control block is open; it opens on an item whose details have the low bit set.
     */
    private boolean inControlBlock;

    /**
     * Block id of the open control block, UNSET outside a block.
     */
    private int blockId = UNSET;

    /**
     * Id of the first item from another block that was put back while the block was open; seeing
     * that same id again closes the block.
     */
    private int pendingItemId = UNSET;
    
    private long timestamp;
        
    public ImxSTWorkRunnable(PmContext context, Work work, int priority, int engineStepCount)
    {
        super(context, work, priority);
        this.stepCountLimit = engineStepCount;
        timestamp = timestampCounter.incrementAndGet();
    }
    
    /**
     * Resets the per-run counters, then runs the work if it is ready.
     */
    @Override
    public void run()
    {
        // Reset on every run so a runnable that is run again starts with a fresh step budget and
        // no open block.
        stepsExecuted = 0;
        inControlBlock = false;
        blockId = UNSET;
        pendingItemId = UNSET;
        
        if (m_work.isReady(m_context))
        {
            super.run();
        }
    }

    public long getTimestamp() 
    {
        return timestamp;
    }

    /**
     * Processes the work items of the work, each in its own transaction.
     * 
     * @return true indicates more work
     */
    public boolean doWorkBlock()
    {
        IpmTxManager txManager = (IpmTxManager)m_context.getTransactionManager();
        IpmTxBlock.State state = IpmTxBlock.State.UNINITIALIZED;
        boolean continueProcessing = true;
        boolean retryBlock = false;

        // The loop repeats only when handleEngineFault asks for a retry; each pass fetches one
        // item again from the work.
        do
        {
            retryBlock = false;
            WorkItem wi = null;
            try
            {
                IpmTxBlock.State state1 = IpmTxBlock.State.UNINITIALIZED;

                wi = m_work.getWorkItem();
                if (wi == null)
                {
                    // No item left, so the caller is told there is no more work.
                    return false;
                }
                //check for block id.
                if(inControlBlock)
                {
                    // An item outside the open block arrived; a non-control item reports -1 here
                    // and so also lands in this branch.
                    if(wi.getBlockId() != blockId)//unbracketed
                    {
                        if(pendingItemId != wi.getId())//not same item that caused issue
                        {
                            // Only the first foreign item is remembered, so later, different items
                            // do not replace it.
                            if(pendingItemId == UNSET)
                            {
                                pendingItemId = (int)wi.getId();
                            }
                            // The item goes back to the work and true is returned, keeping the
                            // work alive while the block waits for its own items.
                            m_work.rescheduleWorkItem(wi);//put back for someone else
                            return true;
                        }
                        else
                        {
                            // The same foreign item came back, so the block is given up and this
                            // item runs now; e.g. block 7 open, item 42 of block 9 is put back,
                            // and when 42 returns it executes.
                            inControlBlock = false;
                            blockId = UNSET;
                            pendingItemId = UNSET;
                        }
                    }
                    else if((wi.getDetails() & 1) > 0)
                    {
                        //We reached the end of an autocommit span, return the thread.
                        if(stepCountLimit != UNSET && stepsExecuted > stepCountLimit)
                        {
                            //We reschedule the item first so that if another thread picks it up it can be processed.
                            m_work.rescheduleWorkItem(wi);
                            // Inside a block the step cap is checked only at items with the low
                            // bit set, and the item was put back before false ends the run.
                            return false;
                        }
                        pendingItemId = UNSET;
                        // check to see if this logical complete work item has a work item to run.
                        WorkItem lcWi = ((ProcessWork)m_work).getLifeCycleWorkItem();
                        // When a life-cycle item exists, the control item is put back and the
                        // life-cycle item runs in its place with the block closed.
                        if(lcWi != null)
                        {
                            m_work.rescheduleWorkItem(wi);//work item to run comes before control
                            wi = lcWi;
                            inControlBlock = false;
                            blockId = UNSET;
                            pendingItemId = UNSET;
                        }
                    }
                    else
                    {
                        // An item of the open block clears the pending marker, so the next foreign
                        // item is tracked afresh.
                        pendingItemId = UNSET;
                    }
                }
                else if((wi.getDetails() & 1) > 0)
                {
                    // Outside a block, an item with the low bit set opens one keyed by its own
                    // block id, and then executes itself.
                    inControlBlock = true;
                    blockId = wi.getBlockId();
                }

                // The transaction starts only after the item has been chosen; beforeExecute,
                // execute and the commit all run inside it.
                txManager.startInternalTransaction();
                state = IpmTxBlock.State.STARTED_TRANSACTION;

                try
                {
                    // A failure in beforeExecute is logged and execution goes on.
                    wi.beforeExecute(m_context);
                }
                catch (Throwable ignore)
                {
                    safeLogWarn("Error in beforeExecute of PvmWorkItem", ignore);
                }

                Object execResult = wi.execute(m_context);
                // Counted only after execute returns, so an item that throws does not use up a
                // step.
                stepsExecuted++;
                state = IpmTxBlock.State.EXECUTED_BLOCK;

                // The commit comes before afterExecute, so afterExecute runs outside the
                // transaction; if it throws, continueProcessing keeps its earlier value.
                txManager.commitTransaction();
                state = IpmTxBlock.State.COMMITTED_TRANSACTION;

                try
                {
                    continueProcessing = wi.afterExecute(m_context, execResult);
                }
                catch (Throwable ignore)
                {
                    safeLogWarn("Error in beforeExecute of PvmWorkItem", ignore);
                }

                // Outside a block the cap is checked with >=: with a limit of 3, the third
                // executed item ends the run.
                if ( (stepCountLimit != UNSET) && (stepsExecuted >= stepCountLimit) && !inControlBlock )
                {
                    // we just reached the end of an autocommit span, return the thread for another run.
                    continueProcessing = false;
                }
            }
            catch (PmBehaviorFault behaviorFault)
            {
                continueProcessing = false;
                // Fault code 999001 rolls back and marks the work suspended; any other code marks
                // the work failed and commits that change.
                if (behaviorFault.getErrorCode() == 999001)
                {
                    try
                    {
                        txManager.rollbackTransaction();
                        state = IpmTxBlock.State.ROLLEDBACK_TRANSACTION;
                    }
                    catch (Throwable t1)
                    {
                        m_context.getSysContext().getLogger().debug("ImxSTWorkRunnable: Error rolling back transaction", t1);
                    }
                    m_work.markSuspended(m_context);
                }
                else
                {
                    safeLogWarn("Unknown PmBehaviorFault, Code: "+behaviorFault.getErrorCode(), null);
                    // markFailed and commit, if we can.
                    try
                    {
                        m_work.markFailed(m_context);
                        // The markFailed change is committed in the transaction still open from
                        // the item, and a failure of either step falls back to a rollback.
                        txManager.commitTransaction();
                        state = IpmTxBlock.State.COMMITTED_TRANSACTION;
                    }
                    catch (Throwable e)
                    {
                        try
                        {
                            txManager.rollbackTransaction();
                        }
                        catch (Throwable t1)
                        {
                            m_context.getSysContext().getLogger().debug("ImxSTWorkRunnable: Error rolling back transaction", t1);
                        }
                    }
                }
            }
            catch (PmEngineFault engineFault)
            {
                // An engine fault rolls back, then either suspends the engine when the backend is
                // down or lets the item decide whether to retry.
                safeLogError("Unexpected Error processing WorkItem", engineFault);
                try
                {
                    txManager.rollbackTransaction();
                    state = IpmTxBlock.State.ROLLEDBACK_TRANSACTION;
                }
                catch (Throwable t1)
                {
                    m_context.getSysContext().getLogger().debug("ImxSTWorkRunnable: Error rolling back transaction", t1);
                }
                PmLocalEngine localEngine = m_context.getLocalEngine();
            
                if (!localEngine.backendAvailable())
                {
                    // If the backend is not available, suspend instead of retrying.
                    if (localEngine instanceof IpmSuspendable)
                    {
                        ((IpmSuspendable)localEngine).suspend(m_context);
                    }
                    return false;
                }
                else
                {
                    if (wi != null)
                    {
                        try
                        {
                            // wi is null only when getWorkItem itself threw; a true result repeats
                            // the loop, which keeps the current continueProcessing.
                            retryBlock = wi.handleEngineFault(m_context, engineFault);
                        }
                        catch (Throwable t2)
                        {
                            m_context.getSysContext().getLogger().debug("ImxSTWorkRunnable: Error handling engine fault", t2);
                        }
                    }
                }
            }
            catch (Throwable th)
            {
                // Any other throwable rolls back and marks the work halted, and it also suspends
                // the engine if the backend is down.
                safeLogError("Unexpected Error processing WorkItem", th);
                try
                {
                    txManager.rollbackTransaction();
                    state = IpmTxBlock.State.ROLLEDBACK_TRANSACTION;
                }
                catch (Throwable t1)
                {
                    m_context.getSysContext().getLogger().debug("ImxSTWorkRunnable: Error rolling back transaction", t1);
                }
                m_work.markHalted(m_context);

                // If the backend is not available, suspend instead of halting again.
                PmLocalEngine localEngine = m_context.getLocalEngine();
                if (!localEngine.backendAvailable())
                {
                    if (localEngine instanceof IpmSuspendable)
                    {
                        ((IpmSuspendable)localEngine).suspend(m_context);
                    }
                    return false;
                }
            }
        }
        while (retryBlock);

        // Set by afterExecute, the step cap or a fault handler, so true only when the last item
        // succeeded and nothing asked to stop.
        return continueProcessing;
    }
}
