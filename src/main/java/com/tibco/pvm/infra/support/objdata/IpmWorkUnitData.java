package com.tibco.pvm.infra.support.objdata;

import com.tibco.pvm.api.PmWuId;

/**
 * Provides access to data for WorkUnit objects. Actual data implementation depends on how and from where objects are
 * loaded.
 *
 */
public interface IpmWorkUnitData extends IpmObjectData {
    /**
     * Retrieve a new PmWuId instance for a WorkUnit.
     *
     * @param modId the module ID
     * @return the new PmWuId
     */
    @Override
    PmWuId getPmId(String modId);

    /**
     * Returns true if this work unit is a definition, as opposed to a runtime instance.
     */
    boolean isDef();

    /**
     * Obtains current state of the process, subprocess or task.
     *
     * @return the state of the process, subprocess or task in the process
     */
    short getState();

}
