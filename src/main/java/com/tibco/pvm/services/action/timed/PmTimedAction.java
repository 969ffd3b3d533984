/*
 * Extends PmAction with the timer spec attached to the action.
 */
package com.tibco.pvm.services.action.timed;

import com.tibco.pvm.services.action.util.PmAction;

public interface PmTimedAction extends PmAction {
    PmTimerSpec getTimerSpec();
}
