package com.tibco.pvm.api.event;

import com.tibco.pvm.api.PmWorkUnit;

/**
 * A work unit model event.
 *
 */
public interface PmModelEvent extends PmObjectEvent<PmWorkUnit> {
    /**
     * Work unit model event codes
     */
    interface Code {

        /**
         * Indicates that a work unit is being entered, which could mean that it is being started or
         * it could mean that it is being re-entered after an unpause event
         */
        int WU_ENTER = 1;

        /**
         * Indicates that work unit is continuing evaluation
         */
        int WU_EVAL = 2;

        /**
         * Indicates that work unit is exiting
         */
        int WU_EXIT = 3;


        /**
         * Indicates (child) work unit was cancelled.
         */
        int WU_CANCEL = 10;

        /**
         * Indicates that the work unit is receiving an external event
         */
        int EXTERNAL = 20;

        /**
         * Indicates that the work unit has received an event error
         */
        int EVENT_ERROR = 30;

        /**
         * Reserved for controlled recovery as a result of a process restore
         */
        int RECOVER = 40;
        
        /**
         * Indicates that the work unit has a lock on the current task
         */
        int HAS_LOCK = 41;

        /**
         * Base for all extended event codes (additional expansion room for system events)
         */
        int EXTENDED_CODE_MIN = 50;
        
        /**
         * Indicates that the work unit is being unpaused
         */
        int UNPAUSE = 60;

        /**
         * Indicates a child work unit has completed successfully
         */
        int CHILD_DONE = 90;

        /**
         * Indicates a child work unit is cancelled
         */
        int CHILD_CANCELLED = 91;
        
        /**
         * Base for all custom event codes
         */
        int CUSTOM_CODE_MIN = 100;
    }
}
