/*
 * Schema catalog for GenXdm that hands every lookup to PmxCatalogResolver. A plain location lookup
 * is treated as one with no namespace.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm;

import com.tibco.pvm.dataexch.xml.util.PmxCatalogResolver;

import java.net.URI;

import org.genxdm.xs.resolve.SchemaCatalog;

public class IpmxGenxCatalog implements SchemaCatalog {
	public IpmxGenxCatalog() {
	}

	// resolve the schema
	public URI resolveLocation(URI base, String systemId) {
		return resolveNamespaceAndSchemaLocation(base, null, systemId);
	}

	public URI resolveNamespaceAndSchemaLocation(URI base, String namespaceName, String systemId) {
		return PmxCatalogResolver.resolveNamespaceAndSchemaLocation(base, namespaceName, systemId);
	}
}
