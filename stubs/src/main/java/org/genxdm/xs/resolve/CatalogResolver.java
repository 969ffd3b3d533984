// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.resolve;

/**
 * Opens a schema document by location.
 */
public interface CatalogResolver {
    java.io.InputStream resolveInputStream(java.net.URI location) throws java.io.IOException;
}
