package com.tibco.pvm.infra.support.objdata;

/**
 * Provides access to data for link objects. Actual data implementation depends on how and from where objects are
 * loaded.
 *
 */
public interface IpmLinkData extends IpmControlData {
    /**
     * Value used when there is no link.
     */
    long NO_LINK = -1L;
}
