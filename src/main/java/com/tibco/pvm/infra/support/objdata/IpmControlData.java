package com.tibco.pvm.infra.support.objdata;

import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmDefInfo;
import com.tibco.pvm.infra.api.util.IpmIdResolver;

/**
 * Provides access to data for Control objects. Actual data implementation depends on how and from where objects are
 * loaded.
 *
 */
public interface IpmControlData extends IpmDefInfo, IpmWorkUnitData {
    /**
     * Returns the index of this control within its owning work unit.
     */
    short getIndexId();

    /**
     * Returns the parent of this work unit in the control hierarchy.
     *
     * @return the id of the control work unit that is the immediate parent of this one in the control hierarchy.
     */
    long getParentId();

    /**
     * Counter value held for this control; only its storage here is shown, not how it is used.
     */
    int getCounter();

    /**
     * Id of the task this control leads to; compare with NO_TASK when no task is set.
     */
    long getToTaskId();

    /**
     * Id of the task this control comes from; compare with NO_TASK when no task is set.
     */
    long getFromTaskId();

    short getTag();

    /**
     * Obtains the work unit's block id.
     * @return the work unit's block id.
     */
    int getBlockId();

    /**
     * Create an IpmCtrlId for this control work unit.
     * @param resolver the id resolver
     * @return the IpmCtrlId
     */
    IpmCtrlId getCtrlId(IpmIdResolver resolver);
}
