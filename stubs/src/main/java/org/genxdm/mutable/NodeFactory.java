// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.mutable;

/**
 * Makes new nodes for a tree.
 */
public interface NodeFactory<N> {
    N createAttribute(String namespaceURI, String localName, String prefix, String value);
    N createText(String value);
    N createElement(String namespaceURI, String localName, String prefix);
}
