// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.bridgekit.xs;

import org.genxdm.xs.SchemaComponentCache;

/**
 * Makes schema component caches.
 */
public class SchemaCacheFactory {
    public SchemaComponentCache newSchemaCache() {
        return new XsSchemaCache();
    }
}
