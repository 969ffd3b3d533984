/*
 * Timer spec described by a single due date.
 */
package com.tibco.pvm.services.action.timed.specs;

import com.tibco.pvm.services.action.timed.PmTimerSpec;

import java.util.Date;

public interface PmDeadlineTimerSpec extends PmTimerSpec {
    Date getDueDate();
}
