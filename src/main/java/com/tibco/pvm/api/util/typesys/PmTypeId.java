package com.tibco.pvm.api.util.typesys;

/**
 * A utility interface used for unique identification of a PM data type
 * 
 * @param <S> class used to store space information
 */
public interface PmTypeId<S> {
    /**
     * Space value that qualifies the type name; may be null.
     */
    S getTypeSpace();
    /**
     * Local name that is unique within its space.
     */
    String getTypeName();
}
