package com.tibco.pvm.api.behavior;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.session.PmContext;

/**
 * Behavior that determines how work units (PM instances, such as process
 * instances or activity instances) progress through a process. This is the core
 * behavior required of all PM work units, e.g. the evaluation of a work unit, a
 * check for whether the work unit has finished and a response to a model event.
 * 
 * @param <WU>
 *            PM work unit type.
 * 
 * @see com.tibco.pvm.api.behavior.PmProcessBehavior
 */
@SuppressWarnings("rawtypes")
public interface PmBehavior < WU extends PmWorkUnit > extends PmBaseBehavior {
    /**
     * Evaluates a work unit.
     *
     * @param	context		The PM context.
     * @param	workUnit		The process or activity instance to be evaluated.
     * @param	event		Reason for evaluation
     * @return status of evaluation
     */
    public Object eval(PmContext context, WU workUnit, PmModelEvent event);
    /**
     * Exits a work unit.
     *
     * @param	context		The PM session specific context.
     * @param	workUnit		The process instance or activity instance to execute this behavior.
     * @param	previousEvent The previous event that caused the work unit to exit.
     * @return Exit result.
     */
    public Object exit(PmContext context, WU workUnit, PmModelEvent previousEvent);
    /**
     * Enters a work unit in a new state.
     *
     * @param	context		The PM session specific context.
     * @param	workUnit		The process or activity instance entering new state
     * @param	event		The model event associated with entering the new state.
     * @return                    The result of entering a new state.
     */
    public Object enter(PmContext context, WU workUnit, PmModelEvent event);
    /**
     * Notifies a work unit that it should handle the specified model event.
     *
     * @param	context		The PM session context.
     * @param	workUnit		The work unit that received the model event.
     * @param	event		The model event received.
     * @return the result of handling the event.
     */
    public Object handleModelEvent(PmContext context, WU workUnit, PmModelEvent event);
    /**
     * Whether or not a work unit is finished.
     * 
     * @param	context		The PM session specific context.
     * @param	workUnit		The process instance or activity instance to execute this behavior
     * @return
     *              <code>true</code> if the work unit is finished,
     *                  <code>false</code> otherwise
     */
    public boolean isFinished(PmContext context, WU workUnit);
}
