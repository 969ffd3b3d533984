// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.core;

/**
 * Named variables that an expression reads and writes.
 */
public interface Scope<V> {

    V getValue(String name);

    void setValue(String name, V value);

    boolean hasVariable(String name);
}
