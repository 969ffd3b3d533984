package com.tibco.pvm.infra.support.objdata;

/**
 * Provides access to data for {@code PmObjectModule} objects. Actual data implementation depends on
 * how and where the data was loaded from.
 *
 */
public interface IpmModuleData extends IpmObjectData {

    /**
     * Get the version of this object module.
     *
     * @return the version of this object module
     */
    int getVersion();
}
