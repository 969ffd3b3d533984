/*
 * Registry for object types described by PmObjectTypeSpec, with its general operations inherited
 * from PmTypeRegistry.
 */
package com.tibco.pvm.system.registry;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.typesys.PmTypeRegistry;
import com.tibco.pvm.system.registry.specs.PmObjectTypeSpec;

/**
 * This is the registry for object types.
 */
public interface PmObjectTypeRegistry extends
        PmTypeRegistry<PmObjectTypeSpec> {

    /**
     * Deprecated registration call taking a spec and an overwrite flag.
     */
    @Deprecated
    void registerObjectType(PmContext ctx, PmObjectTypeSpec spec,
            boolean overwrite);

}
