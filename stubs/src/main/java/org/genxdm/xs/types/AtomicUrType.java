// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.types;

/**
 * xs:anyAtomicType.
 */
public interface AtomicUrType extends AtomicType {
}
