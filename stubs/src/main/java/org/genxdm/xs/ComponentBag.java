// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs;

/**
 * A set of schema components.
 */
public interface ComponentBag {
}
