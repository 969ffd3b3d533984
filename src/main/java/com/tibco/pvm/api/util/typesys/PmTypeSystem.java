package com.tibco.pvm.api.util.typesys;

import com.tibco.expr.core.util.type.Type;
import com.tibco.expr.core.util.type.TypeName;

import java.util.List;

/**
 * A PM type system is a catalog of all types understood by PM.  This includes primitive types, complex types, process object types,
 * and attribute types.
 *
 * @param <T> base type for types in this system
 * @param <S> class used to store space information for a type
 */

public interface PmTypeSystem<T extends Type<S>, S> {

    /**
     * Name that identifies this type system.
     */
    String getName();

    /**
     * Returns a Type by its Type Name.
     * @see TypeName
     * @param name
     *            The Type Name to get the Type for.
     * @return The Type corresponding to the specified name.
     */
    T getType( TypeName<S> name );

    /**
     * Returns all Types registered in this DataType Catalog for identical given space
     */
    List<T> getTypes( S typeSpaceId );

    /**
     * Returns all Types registered in this DataType Catalog
     */
    List<T> getAllTypes();

}
