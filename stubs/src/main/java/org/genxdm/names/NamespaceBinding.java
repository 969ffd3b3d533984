// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.names;

/**
 * A prefix bound to a namespace.
 */
public interface NamespaceBinding {
    String getPrefix();
    String getNamespaceURI();
}
