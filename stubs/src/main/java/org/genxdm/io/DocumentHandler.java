// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.io;

/**
 * Parses a document into a node of the model.
 */
public interface DocumentHandler<N> {
    N parse(java.io.Reader reader, java.net.URI systemId);
}
