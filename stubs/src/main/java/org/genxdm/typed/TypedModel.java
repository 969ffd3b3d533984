// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.typed;

/**
 * Reads typed values of nodes.
 */
public interface TypedModel<N, A> extends org.genxdm.Model<N> {
    Iterable<? extends A> getValue(N node);
}
