package com.tibco.pvm.system.registry;

/**
 * The PmRegistryRoster is the main access point for all the PmTypeRegistry instances.
 */
public interface PmRegistryRoster {

    /** Returns the registry of data types (simple and complex). */
    public PmDataTypeRegistry getDataTypeRegistry();

    /** Returns the registry of object types. */
    public PmObjectTypeRegistry getObjectTypeRegistry();

}
