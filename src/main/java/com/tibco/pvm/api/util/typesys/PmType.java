package com.tibco.pvm.api.util.typesys;

/**
 * This is the base interface for types.  All types must implement this interface.
 * @param <S> value object type used for storing namespace or object space value of TypeId
 */
public interface PmType<S> {
    /**
     * Numeric identifier of this type.
     */
    int getId();
    /**
     * Name of the type system this type belongs to.
     */
    String getSystemName();

    /**
     * typeId for the current type
     * @return PmTypeId
     */
    PmTypeId<S> getTypeId();
}
