// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.core.util.type;

/**
 * A type with a registry id, the name of its type system, and a name within a space of type S.
 */
public interface Type<S> {

    int getId();

    String getTypeSystemName();

    TypeName<S> getTypeName();
}
