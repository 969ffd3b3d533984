// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.io;

/**
 * Resolves a URI to a document source.
 */
public interface Resolver {
    java.io.InputStream resolveInputStream(java.net.URI uri) throws java.io.IOException;
}
