package com.tibco.pvm.system.registry;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.typesys.PmTypeRegistry;
import com.tibco.pvm.system.registry.specs.PmDataTypeSpec;

/**
 * This interface describes the registry for data types. Types can be
 * simple (atomic) or compound (complex).
 */
public interface PmDataTypeRegistry extends
        PmTypeRegistry<PmDataTypeSpec> {

    /**
     * The overwrite flag decides what happens when the spec's type is already registered for the
     * module.
     */
    void registerType(PmContext ctx, PmModule m, PmDataTypeSpec spec, boolean overwrite);

}
