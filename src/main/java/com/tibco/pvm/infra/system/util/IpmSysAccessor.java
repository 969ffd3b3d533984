package com.tibco.pvm.infra.system.util;

import com.tibco.pvm.system.PvmSystem;

/**
 * Small interface which allows dependencies on PM System to be removed
 */
public interface IpmSysAccessor {
    /**
     * Retrieves the PM System instance that is the cornerstone
     * of this system.
     * 
     *
     */
    public PvmSystem getPvmSystem();    
}
