// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.mutable;

/**
 * The mutable view of a processing context.
 */
public interface MutableContext<N> {
    MutableModel<N> getModel();
}
