package com.tibco.pvm.infra.support.objdata;

/**
 * Provides access to data for Task objects. Actual data implementation depends on how and from where objects are
 * loaded.
 *
 */
public interface IpmTaskData extends IpmControlData {
    /**
     * Value used when there is no task.
     */
    long NO_TASK = -1L ;

    /**
     * Returns the total number of task instances.
     *
     * @return the total number of task instances.
     */
    int getNumInstances();

    /**
     * Returns the current task instance number.
     *
     * @return the current task instance number.
     */
    int getInstanceNum();
}
