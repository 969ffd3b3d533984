// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm;

import org.genxdm.io.ContentHandler;
import org.genxdm.names.NamespaceBinding;

/**
 * Reads a tree of nodes of type N.
 */
public interface Model<N> {
    N getFirstChildElement(N node);
    String getNamespaceForPrefix(N node, String prefix);
    N getParent(N node);
    Iterable<N> getAttributeAxis(N node, boolean inherit);
    String getLocalName(N node);
    String getNamespaceURI(N node);
    String getPrefix(N node);
    String getStringValue(N node);
    NodeKind getNodeKind(N node);
    Iterable<N> getChildAxis(N node);
    Iterable<N> getChildElements(N node);
    Iterable<N> getNamespaceAxis(N node, boolean inherit);
    Iterable<NamespaceBinding> getNamespaceBindings(N node);
    boolean hasAttributes(N node);
    boolean hasChildren(N node);
    boolean hasNamespaces(N node);
    void stream(N node, ContentHandler handler);
}
