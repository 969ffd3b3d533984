package com.tibco.pvm.api.helpers.util;

import com.tibco.pvm.api.PmWorkUnit;

/**
 * State information encapsulation holding the state and the underlying {@link com.tibco.pvm.api.PmTask} object.
 *
 * @param <T> work unit
 */
public interface PmStateSnapshot<T extends PmWorkUnit> {

    /**
     * The state is captured with the work unit and may differ from its current state.
     */
    T getWorkUnit();

    short getState();

}
