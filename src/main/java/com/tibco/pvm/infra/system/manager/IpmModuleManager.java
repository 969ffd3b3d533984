package com.tibco.pvm.infra.system.manager;

import com.tibco.pvm.infra.system.manager.store.IpmModuleStore;
import com.tibco.pvm.system.manager.PmModuleManager;

/**
 * Module manager that also exposes its backing store.
 */
public interface IpmModuleManager extends PmModuleManager
{
    /**
     * Returns the backing store for this manager
     * 
     * @return the module store
     */
    IpmModuleStore getStore();
}
