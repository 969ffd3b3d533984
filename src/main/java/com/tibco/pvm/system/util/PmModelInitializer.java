package com.tibco.pvm.system.util;

import com.tibco.pvm.api.PmGroup;

/**
 * Interface to implement in order to initialize a model.
 *
 */
public interface PmModelInitializer {

    /**
     * Initializes a model for a group type.
     * 
     * @param groupType The group type.
     */
    public void initializeModel(PmGroup.Type groupType);
    
}
