package com.tibco.pvm.infra.support.work;

import com.tibco.pvm.api.engine.util.PmEngineFault;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;

/**
 * One executable step of a Work. A runner is expected to call beforeExecute, then execute, then
 * afterExecute with execute's result. fail or handleEngineFault covers errors, and release comes
 * last.
 */
public interface WorkItem {
    /**
     * Bit in getDetails marking that this item starts the block given by getBlockId; test it with
     * (getDetails() & DETAIL_START_BLOCK) != 0.
     */
    public static final int DETAIL_START_BLOCK = 0x00000001;

    public long getId();
    public int getDetails();

    /**
     * Obtain the block ID that this work item occurs at.
     * @return the block ID
     * @see #getDetails()
     * @see #DETAIL_START_BLOCK
     */
    public int getBlockId();

    /**
     * If this work item is ready to process within the current context?
     *
     * @param context
     * @return true if ready, false otherwise
     */
    boolean isReady(PmContext context);

    /**
     * Tells whether executing this item needs an XA (distributed) transaction in the given
     * context.
     */
    public boolean isXaRequired( PmContext context );

    public PmObjectEvent.Type getEventType( PmContext context );

    /**
     * Skips the work and allows it to be removed from the work queue.
     *
     * @param context
     * @return true if the work was skipped, false otherwise
     */
    boolean skip(PmContext context);

    /**
     * Hook run just before execute.
     */
    void beforeExecute(PmContext context);

    /**
     * Hook run after execute, receiving the object execute returned.
     */
    boolean afterExecute(PmContext context, Object result);

    /**
     * Do some actual work.
     *
     * @param context
     * @return the result of the work
     */
    Object execute(PmContext context);

    /**
     * The priority of the work item.
     *
     * @return the priority
     */
    short getPriority();

    /**
     * Executes the fail work item.
     *
     * @param context
     * @param error
     * @return the result of the failure handling
     */
    boolean fail(PmContext context, Throwable error);

    /**
     * Handles an engine fault raised for this item; the returned flag reports the handling
     * outcome.
     */
    boolean handleEngineFault(PmContext context, PmEngineFault fault);

    /**
     * Release the work item.
     */
    void release();
}
