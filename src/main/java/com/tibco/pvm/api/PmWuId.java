package com.tibco.pvm.api;

import com.tibco.pvm.api.util.PmInstantiationType;

/**
 * Id for a work unit; its flags let the type be worked out without a storage lookup.
 */
public interface PmWuId extends PmId {
    /**
     * Retrieve bit indicating if the owner work unit is an online prototype
     * or a process instance with attached prototype
     * @return this id is for object from process definition
     * or an instantiated process instance with attached process definition object
     */
    boolean isInstance();

    /**
     * Retrieves execution-mode object belongs as member (persistence, in-memory)
     * This flag allows detect objects types on the fly without any storage-provider access
     */
    PmExecMode  getExecMode();

    /**
     * Retrieves instantiation-mode of object's owner process.
     * This flag allows detect objects types on the fly without any storage-provider access
     */
    PmInstantiationType  getInstantiationType();

    /**
     * Returns primary id of the owner process definitio instance for the object.
     * For process definition return its own primary id.
     */
    long getProcessDefId();
}
