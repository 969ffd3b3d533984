package com.tibco.pvm.im.rt.imr.util.work;

import com.tibco.pvm.api.behavior.util.PmBehaviorFault;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.services.engine.impl.STWorkRunnable;
import com.tibco.pvm.infra.support.work.Work;
import com.tibco.pvm.infra.support.work.WorkItem;

/**
 * Extends the STWorkRunnable to handle IM runtime Work objects, as well as to handle a PmBehaviorFault raised while
 * executing a work item.  A PmBehaviorFault with the aborted error code leaves the work in a suspended state; any
 * other code marks the work as failed.
 */
public class ImrSTWorkRunnable extends STWorkRunnable {

    public ImrSTWorkRunnable(PmContext context, Work work, int priority) {
        super(context, work, priority);
    }

    /**
     * Runs one work item. Returns false on any PmBehaviorFault; the result of afterExecute decides
     * otherwise.
     */
    @Override
    public boolean doWorkBlock() {
        boolean continueProcessing = true;

        try {
            WorkItem wi = m_work.getWorkItem();
            Object execResult = null;

            // before execute
            if (wi != null) {
                try {
                    // Errors in beforeExecute and afterExecute are only logged, so they never stop
                    // execute or change the result.
                    wi.beforeExecute(m_context);
                } catch (Throwable ignore) {
                    safeLogWarn("Error in beforeExecute of PvmWorkItem", ignore);
                }
            }

            // execute
            if (wi != null) {
                // Exceptions from execute are not caught here; they reach the outer handlers
                // below.
                execResult = wi.execute(m_context);
            }

            // after execute
            if (wi != null) {
                try {
                    continueProcessing = wi.afterExecute(m_context, execResult);
                } catch (Throwable ignore) {
                    safeLogWarn("Error in afterExecute of PvmWorkItem", ignore);
                }
            }
        } catch (PmBehaviorFault behaviorFault) {
            continueProcessing = false;
            // Code 999001 is the aborted code, which keeps the work suspended; any other fault
            // code marks it failed.
            if (behaviorFault.getErrorCode() == 999001) {
                // Keep work suspended
                m_work.markSuspended(m_context);
            } else {
                // Unknown error.
                safeLogWarn("Unknown PmBehaviorFault, Code: " + behaviorFault.getErrorCode(), null);
                m_work.markFailed(m_context);
            }

        } catch (Throwable t) {
            // Other unexpected throwables are logged, and true is returned, so processing
            // continues.
            safeLogError("Unexpected Exception", t);
        }

        return continueProcessing;
    }
    
}
