package com.tibco.pvm.system.registry.specs;

/**
 * PmDataTypeSpec describes a simple (atomic) or compound data type, to be
 * registered in the PmDataTypeRegistry.
 *
 * type system: the name of the type system
 * type-space: the namespace of the type
 * type-local-name: the type name.
 */
public interface PmDataTypeSpec extends
        PmTypeSpec<String> {
    /**
     * This is false for specs from the three-argument PmTypeSpecs.newDataTypeSpec.
     */
    boolean isCompound();
}
