// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.typed.variant;

/**
 * One item of a sequence: a node or an atom.
 */
public interface Item<N, A> {
    boolean isNode();
    N getNode();
    A getAtom();

    /** A node item. */
    class NodeItem<N, A> implements Item<N, A> {
        private final N node;
        public NodeItem(N node) { this.node = node; }
        @Override public boolean isNode() { return true; }
        @Override public N getNode() { return node; }
        @Override public A getAtom() { return null; }
    }

    /** An atom item. */
    class AtomItem<N, A> implements Item<N, A> {
        private final A atom;
        public AtomItem(A atom) { this.atom = atom; }
        @Override public boolean isNode() { return false; }
        @Override public N getNode() { return null; }
        @Override public A getAtom() { return atom; }
    }
}
