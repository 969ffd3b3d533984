package com.tibco.pvm.runner;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.runner.util.PmRunnerContext;
import com.tibco.pvm.runner.util.PmRunnerState;

/**
 * An interface used to run a process instance and to passivate it.
 */
public interface PmProcessRunner {

    /**
     * Final states a runner can report after run.
     */
    enum Status {PASSIVATED, STOPPED, RUNNING, CANCELLED}

    /**
     * Callback evaluated at the start of each iteration; returning true stops the runner with
     * PASSIVATED.
     */
    interface StopCondition {
        /**
         * The runner context is passed in so the condition can read values stored during the run.
         */
        boolean stop(PmRunnerContext context);
    }

    /**
     * Return the instance associated with this Process Runner.
     * @return the main instance in a hierarchy or the instance itself if it is the main one
     */
    public PmProcessInstance getMainInstance();

    /**
     * Return the active instance associated with this Process Runner.
     * @return the active (latest child) instance or the instance itself
     */
    public PmProcessInstance getActiveInstance();

    /**
     * Return the runner context associated with this Process Runner.
     * @return the runner context
     */
    public PmRunnerContext getRunnerContext();

    /**
     * Run the instance associated with this Process Runner.
     * @param context	PMAQL context to use for the run
     */
    public void run(PmContext context);

    /**
     * Provide the final status of this Process Runner after running.
     * @return status
     */
    public Status getStatus();


    /**
     * Pass this runner to the Passivation Service. The passivated runner can then be rehydrated later.
     * @param context	PMAQL context to use for the run
     * @return
     */
    public PmRunnerState passivate(PmContext context);

    /**
     * Set a Stop Condition to be evaluated at the beginning of each iteration.
     * If the condition is satisfied, the Runner stops execution with Status.PASSIVATED.
     * @param stopCondition
     */
    public void setCondition(StopCondition stopCondition);

    /**
     * Returned the condition that has been set (null if none)
     * @return
     */
    public StopCondition getCondition();

    /**
     * Finalize the Process Instance after running
     * */
    public void finalize(PmContext context);

    /**
     * @deprecated
     * @return PmRunnerState
     */
    @Deprecated
    public PmRunnerState passivate();

}
