// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.typed.variant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A sequence that is either all atoms or all nodes.
 */
public interface ItemIterable<N, A> {
    boolean isAtomIterable();
    Iterable<A> atomIterable();
    Iterable<N> nodeIterable();

    /** A sequence of nodes. */
    class NodeIterable<N, A> implements ItemIterable<N, A> {
        private final List<N> nodes = new ArrayList<>();
        public NodeIterable(Iterable<? extends N> nodes) { if (nodes != null) for (N n : nodes) this.nodes.add(n); }
        @Override public boolean isAtomIterable() { return false; }
        @Override public Iterable<A> atomIterable() { return Collections.emptyList(); }
        @Override public Iterable<N> nodeIterable() { return nodes; }
    }

    /** A sequence of atoms. */
    class AtomIterable<N, A> implements ItemIterable<N, A> {
        private final List<A> atoms = new ArrayList<>();
        public AtomIterable(Iterable<? extends A> atoms) { if (atoms != null) for (A a : atoms) this.atoms.add(a); }
        @Override public boolean isAtomIterable() { return true; }
        @Override public Iterable<A> atomIterable() { return atoms; }
        @Override public Iterable<N> nodeIterable() { return Collections.emptyList(); }
    }
}
