// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.core.util.type;

/**
 * A local name within a space (a namespace string, or another kind of space such as an enum).
 */
public interface TypeName<S> {

    S getSpace();

    String getLocalName();
}
