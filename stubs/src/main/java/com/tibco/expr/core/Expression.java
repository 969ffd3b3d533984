// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.core;

/**
 * A compiled expression: V is the type of the values in the scope it reads, R the type of its
 * source representation.
 */
public interface Expression<V, C, R> {

    Object eval(Scope<V> scope);

    R getExprRepresentation();
}
