// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.mutable;

/**
 * Changes a tree.
 */
public interface MutableModel<N> extends org.genxdm.Model<N> {
    N copyNode(N node, boolean deep);
    NodeFactory<N> getFactory(N node);
    N appendChild(N parent, N child);
    Iterable<N> deleteChildren(N parent);
    N insertAttribute(N element, N attribute);
    N insertNamespace(N element, String prefix, String namespaceURI);
    N replace(N target, N content);
    String replaceValue(N target, String value);
}
