// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.resolve;

/**
 * Maps schema locations and namespaces to locations.
 */
public interface SchemaCatalog {
    java.net.URI resolveLocation(java.net.URI baseURI, String schemaLocation);
    java.net.URI resolveNamespaceAndSchemaLocation(java.net.URI baseURI, String namespace, String schemaLocation);
}
