// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.types;

/**
 * A union simple type.
 */
public interface UnionSimpleType extends SimpleType {
    Iterable<? extends SimpleType> getMemberTypes();
}
