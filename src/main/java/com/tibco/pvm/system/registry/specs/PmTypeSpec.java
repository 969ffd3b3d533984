package com.tibco.pvm.system.registry.specs;

/**
 * PmTypeSpec defines the specifics of a type associated to a type
 * system, a type space and a local name.
 */
public interface PmTypeSpec<S> {

    String getTypeSystemName();

    /**
     * For data types this is a namespace string, and the factories allow it to be null. For object
     * types it is a PmObjectSpace that is never null.
     */
    S getTypeSpace();

    String getTypeLocalName();
}
