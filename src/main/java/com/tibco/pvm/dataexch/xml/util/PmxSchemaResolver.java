package com.tibco.pvm.dataexch.xml.util;

import java.io.InputStream;
import java.net.URI;

/**
 * Resolves schema locations and opens the resolved schemas.
 */
public interface PmxSchemaResolver {

    /**
     * Returns a URI whose fragment carries the namespace, as PmxCatalogResolver builds it.
     */
    URI resolveNamespaceAndSchemaLocation(final URI basePath, final String namespaceURI, final String schemaLocation);

    InputStream resolveInputStream(URI url);

}
