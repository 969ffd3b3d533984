package com.tibco.pvm.api.helpers;

import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.helpers.specs.PmStateSpec;
import com.tibco.pvm.api.helpers.specs.PmTagSpec;
import com.tibco.pvm.api.helpers.util.PmStateSnapshot;
import com.tibco.pvm.api.session.PmContext;

import java.util.List;

/**
 * Read-only queries over task state; every call takes the context that owns the tasks.
 */
public interface PmStateHelper {

    /**
     * Retrieves task states of tasks matching the filter.
     *
     * @param context         context instance handle
     * @param task            parent task
     * @param tagSpec         restrict result to all tasks matching tagSpec
     * @return list stating state and the task in consideration
     */
    List<PmStateSnapshot<PmTask>> getChildTaskStates(
        PmContext context,
        PmTask task,
        PmTagSpec tagSpec);

    /**
     * Determines whether all child tasks matching tagSpec are in state matching stateSpec.
     *
     * @param context   context instance handle
     * @param task      parent task
     * @param tagSpec   restrict comparing states of tasks matching tagSpec
     * @param stateSpec state the tasks are compared against
     * @return true if all tasks matching tagSpec are within state matching stateSpec
     */
    boolean allChildTasksInState(
        PmContext context,
        PmTask task,
        PmTagSpec tagSpec,
        PmStateSpec stateSpec);

    /**
     * Determines whether predecessors for a task are in state
     *
     * @param context   context instance handle
     * @param task      current task object
     * @param stateSpec state the predecessors are compared against
     * @return true if all predecessors are within state matching stateSpec
     */
    boolean allPredecessorsInState(
        PmContext context,
        PmTask task,
        PmStateSpec stateSpec);

}
