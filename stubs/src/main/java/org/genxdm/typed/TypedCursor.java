// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.typed;

/**
 * A cursor over a typed tree.
 */
public interface TypedCursor<N, A> extends org.genxdm.Cursor {
}
