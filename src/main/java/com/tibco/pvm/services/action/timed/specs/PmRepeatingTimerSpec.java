/*
 * Timer spec described by start and end dates, a repeat count and an interval.
 */
package com.tibco.pvm.services.action.timed.specs;

import com.tibco.pvm.services.action.timed.PmTimerSpec;

import java.util.Date;

public interface PmRepeatingTimerSpec extends PmTimerSpec {
    /**
     * Repeat count meaning no limit, and the lowest count the factory accepts.
     */
    public static final int REPEAT_INDEFINITELY = -1;

    Date getStartDate();
    Date getEndDate();
    int getRepeatCount();
    long getRepeatInterval();
}
