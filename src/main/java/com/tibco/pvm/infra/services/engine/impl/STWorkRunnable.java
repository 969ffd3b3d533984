/*
 * Drives one Work item on a pool thread. It binds the work and repeats the subclass's doWorkBlock
 * while both the block and the work allow it. It then runs post-processing, and always clears the
 * scheduled flag, unbinds the work and asks it to reschedule itself. The safeLog helpers let
 * subclasses log through the context logger without a logging failure escaping.
 */
package com.tibco.pvm.infra.services.engine.impl;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.support.work.Work;
import com.tibco.pvm.infra.support.work.WorkRunnable;

public abstract class STWorkRunnable implements WorkRunnable {

    protected final PmContext m_context;
    protected final Work m_work;

    private final int priority;

    protected STWorkRunnable(PmContext context, Work work, int priority) {
        this.m_context = context;
        this.priority = priority;
        this.m_work = work;
    }

    public int getPriority() {
        return priority;
    }

    public void run() {

        boolean canProceed = true;
        m_work.bound();

        try {

            // The loop ends as soon as doWorkBlock returns false or the work reports it should
            // stop, whichever comes first.
            while (canProceed && m_work.continueProcessing(m_context)) {
                canProceed = doWorkBlock();
            }

            m_work.doWorkPostProcessing(m_context);

        }
        catch (Throwable th) {
            // Any Throwable, Errors included, is logged here, so nothing propagates into the pool
            // thread.
            safeLogError("Uncaught Exception in Worker Thread", th);
        }
        finally {
            // These steps run even when processing failed, so a failed pass still leaves the work
            // unscheduled, unbound and rescheduled.
            m_work.setIsScheduled(false);
            m_work.unbound();
            m_work.rescheduleWork(m_context);
        }

    }

    public abstract boolean doWorkBlock();

    protected void safeLogError(String msg, Throwable th) {
        // Swallowing failures here keeps an error raised while logging from replacing the one
        // being reported.
        try {
            m_context.getSysContext().getLogger().error(msg, th);
        }
        catch (Throwable e) {
            /* logging failed. Nothing else to try. */
        }
    }

    protected void safeLogWarn(String msg, Throwable th) {
        try {
            if (th == null) {
                m_context.getSysContext().getLogger().warn(msg);
            }
            else {
                m_context.getSysContext().getLogger().warn(msg, th);
            }
        }
        catch (Throwable e) {
            /* logging failed. Nothing else to try. */
        }
    }

    protected void safeLogDebug(String msg, Throwable th) {
        try {
            if (th == null) {
                m_context.getSysContext().getLogger().debug(msg);
            }
            else {
                m_context.getSysContext().getLogger().debug(msg, th);
            }
        }
        catch (Throwable e) {
            /* logging failed. Nothing else to try. */
        }
    }

    protected void safeLogTrace(String msg, Throwable th) {
        try {
            if (th == null) {
                m_context.getSysContext().getLogger().trace(msg);
            }
            else {
                m_context.getSysContext().getLogger().trace(msg, th);
            }
        }
        catch (Throwable e) {
            /* logging failed. Nothing else to try. */
        }
    }

}
