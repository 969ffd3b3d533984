// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.bridgekit.xs;

import org.genxdm.xs.resolve.CatalogResolver;
import org.genxdm.xs.resolve.SchemaCatalog;

/**
 * One parsed schema document: its system id, text, target namespace and the resolver of its imports.
 */
public final class SchemaDocument {
    final String systemId;
    final byte[] text;
    final String targetNamespace;
    final boolean lastInWins;
    final CatalogResolver resolver;
    final SchemaCatalog catalog;

    public SchemaDocument(String systemId, byte[] text, String targetNamespace, boolean lastInWins, CatalogResolver resolver, SchemaCatalog catalog) {
        this.systemId = systemId;
        this.text = text;
        this.targetNamespace = targetNamespace == null ? "" : targetNamespace;
        this.lastInWins = lastInWins;
        this.resolver = resolver;
        this.catalog = catalog;
    }
}
