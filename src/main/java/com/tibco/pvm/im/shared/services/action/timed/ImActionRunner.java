/*
 * Scheduled task that runs one timed action and, for repeating timers, cancels itself once its
 * repeat budget or end date is used up. Each run executes the action spec and then checks the
 * repeat rules. The repeat state is derived from the timer spec in initRepeat, which runs again
 * whenever the timer spec is replaced. Cancelling goes through the owning ImTimedActionService so
 * its registrations are removed as well.
 */
package com.tibco.pvm.im.shared.services.action.timed;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.services.action.IpmActionExecutor;
import com.tibco.pvm.services.action.timed.PmTimedAction;
import com.tibco.pvm.services.action.timed.PmTimerSpec;
import com.tibco.pvm.services.action.timed.specs.PmRepeatingTimerSpec;
import com.tibco.pvm.services.action.util.PmActionSpec;

import java.util.Date;

public class ImActionRunner implements PmTimedAction, Runnable {

    private final String                id;
    private final PmContext             context;
    private PmActionSpec                actionSpec;
    private PmTimerSpec                 timerSpec;
    private boolean                     repeating;
    /**
     * Runs left before cancelling for a repeating timer; a negative value means no count limit,
     * and it is 0 for other timer types.
     */
    private int                         remainingRepeats;

    private final ImTimedActionService  timedActionService;

    ImActionRunner(ImTimedActionService timerService, PmContext context, String id,
                   PmActionSpec actionSpec, PmTimerSpec timerSpec) {
        this.timedActionService = timerService;
        this.context = context;
        this.id = id;
        this.actionSpec = actionSpec;
        this.timerSpec = timerSpec;
        // Must follow the timerSpec assignment, since initRepeat reads it.
        initRepeat();
    }

    @Override
    public void run() {
        IpmActionExecutor.executeAction(context, actionSpec);
        // The repeat check comes after executing, so the run that reaches the limit still performs
        // the action.
        handleRepeat();
    }

    public String getId() {
        return this.id;
    }

    public PmTimerSpec getTimerSpec() {
        return this.timerSpec;
    }

    public void setTimerSpec(PmTimerSpec timerSpec) {
        this.timerSpec = timerSpec;
        // Replacing the timer resets the repeat budget to the new spec's count.
        initRepeat();
    }

    public PmActionSpec getActionSpec() {
        return actionSpec;
    }

    public void setActionSpec(PmActionSpec actionSpec) {
        this.actionSpec = actionSpec;
    }

    private void handleRepeat() {
        if (repeating) {
            boolean cancel = false;
            // With a count of 2, the first run goes 2→1, the second 1→0, and the third run sees 0
            // and cancels, so the action runs three times.
            if (remainingRepeats == 0) {
                cancel = true;
            } else if (remainingRepeats > 0) { // a negative repeat count is never reduced
                remainingRepeats--;
            }
            // The cast holds because repeating is true only for REPEATING timer specs.
            Date endDate = ((PmRepeatingTimerSpec) timerSpec).getEndDate();
            // The end date is checked on every run, so either the count or the date can end the
            // repetition.
            if (endDate != null && System.currentTimeMillis() > endDate.getTime()) {
                cancel = true;
            }
            if (cancel) {
                timedActionService.cancelAction(context, id);
            }
        }
    }

    private void initRepeat() {
        if (timerSpec.getType() == PmTimerSpec.Type.REPEATING) {
            repeating = true;
            remainingRepeats = ((PmRepeatingTimerSpec) timerSpec).getRepeatCount();
        } else {
            repeating = false;
            remainingRepeats = 0;
        }
    }

}
