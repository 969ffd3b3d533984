package com.tibco.pvm.api.util.typesys;

import com.tibco.expr.core.util.type.Type;

import java.util.List;

/**
 * This interface is for a catalog that knows about all the managed type systems.
 *
 * @param <TS> managed type system
 * @param <T> base type in this type system
 */

public interface PmTypeSystemCatalog<TS extends PmTypeSystem, T extends Type> {

    /**
     * Returns a list of all the managed types systems
     */
    List<TS> getTypeSystems();

    /**
     * Returns a TypeSystem by its id value
     */
    TS getTypeSystem( String id );

    /**
     * Looks up a type by its numeric id across the managed type systems.
     */
    T getType( int id );


}
