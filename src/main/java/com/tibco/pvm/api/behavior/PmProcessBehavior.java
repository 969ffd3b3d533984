package com.tibco.pvm.api.behavior;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.behavior.handler.PmLifeCycleHandler;
import com.tibco.pvm.api.behavior.handler.PmUncaughtExceptionHandler;
import com.tibco.pvm.api.session.PmContext;

/**
 * Behavior of a process instance.
 *
 */
public interface PmProcessBehavior
    extends PmBehavior<PmProcessInstance>
    , PmLifeCycleHandler<PmProcessInstance>
    , PmUncaughtExceptionHandler<PmProcessInstance> {
    /**
     * Finalize the behavior for a given context and process instance.
     *
     * @param    context                the PM session specific context.
     * @param        processInstance        a specific instance of the related process.
     */
    public void finalize(PmContext context, PmProcessInstance processInstance);
}
