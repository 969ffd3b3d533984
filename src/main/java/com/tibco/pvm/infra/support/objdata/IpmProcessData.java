package com.tibco.pvm.infra.support.objdata;

import com.tibco.pvm.api.util.PmPriority;

import java.util.Date;

/**
 * Provides access to data for ProcessModel objects. Actual data implementation depends on how and from where objects are
 * loaded.
 *
 */
public interface IpmProcessData extends IpmWorkUnitData {
    /**
     * Returns the id of the root task.
     */
    Long getRootTaskId();

    /**
     * Returns the priority
     * @return the priority
     */
    PmPriority getPriority();

    /**
     * Returns the priority as an int
     * @return the priority as an int
     */
    int getPriorityInt();

    /**
     * Return the date/time the process instance was created
     * @return The date/time of creation
     */
    Date getCreationDate();
}
