/*
 * Work unit lifecycle event carrying a code plus three short statuses: previous, new and
 * transitioning.
 */
package com.tibco.pvm.api.event;

import com.tibco.pvm.api.PmWorkUnit;

/**
 * A work unit lifecycle event.
 * 
 *
 */
public interface PmLifeCycleEvent extends PmObjectEvent<PmWorkUnit> {
    /**
     * Codes are distinct: START to RESUME run 1 to 4, then RESTART to FAIL double from 8 to 64.
     */
    interface Code {
        int START = 1;
        int SUSPEND = 2;
        int HALT = 3;
        int RESUME = 4;
        int RESTART = 8;
        int CANCEL = 16;
        int COMPLETE = 32;
        int FAIL = 64;
    }

    short getPreviousStatus();

    short getNewStatus();

    short getTransitioningStatus();

}
