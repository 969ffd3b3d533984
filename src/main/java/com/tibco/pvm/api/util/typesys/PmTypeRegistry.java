package com.tibco.pvm.api.util.typesys;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.system.registry.specs.PmTypeSpec;

/**
 * Implemented by all TypeRegistry
 * */

public interface PmTypeRegistry<S extends PmTypeSpec> {
    /**
     * Registers a type in the registry
     * 
     * @param context
     *            PM context to use.
     * @param type
     *            p the type to be registered.
     * @param reregister
     *            Specifies if type may be reregistered.
     */
    void registerType(PmContext context, S type, boolean reregister);

}
