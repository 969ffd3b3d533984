/*
 * Non-persistent schema bridge that parses XML schemas with the inherited GenXdm parser straight
 * into the data environment's component cache. The constructor points the parser at that cache and
 * at a catalog that resolves nothing. registerInlineSchema temporarily swaps in a caller-supplied
 * inline cache, resolver-backed lookups and last-in-wins loading. It registers the result in both
 * caches and then restores the defaults. loadSchemas and deleteSchemas do nothing.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm;

import com.tibco.pvm.dataexch.xml.util.PmxSchemaResolver;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.IpmxGenxMetaBridge;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.genxdm.processor.w3c.xs.LoadOptions;
import org.genxdm.processor.w3c.xs.W3cXmlSchemaParser;
import org.genxdm.xs.ComponentBag;
import org.genxdm.xs.SchemaComponentCache;
import org.genxdm.xs.SchemaLoadOptions;
import org.genxdm.xs.exceptions.AbortException;
import org.genxdm.xs.exceptions.SchemaException;
import org.genxdm.xs.exceptions.SchemaExceptionCatcher;
import org.genxdm.xs.resolve.CatalogResolver;
import org.genxdm.xs.resolve.SchemaCatalog;

public class IpmxGenxMetaBridgeImpl extends IpmxGenxMetaBridge {

	@Override
	public boolean isPersistent() {
		return false;
	}

	public IpmxGenxMetaBridgeImpl(PmxGenxDataEnv env, PmxSchemaResolver resolver) {
		super(env);
		this.resolver = resolver;

		// Every lookup on this catalog returns null, so registerSchema hands the parser a null
		// system id.
		schemaCatalog = new NullSchemaCatalog();

		schemaParser.setComponentProvider(env.getCache().getComponentProvider());
		schemaParser.setCatalogResolver(null, schemaCatalog);		
	}

	@Override
	public SchemaCatalog getSchemaCatalog() {
		return this.schemaCatalog;
	}
	
	@Override
	public PmxSchemaResolver getResolver(){
		return this.resolver;
	}

	// Register the schema in the data environment's cache
	public void registerSchema(String nameSpace, InputStream is, String schemaLocation) {
		// A null or empty namespace is rejected before any parsing. A locked cache is refused
		// next, so a locked environment never gets new components.
		if (nameSpace == null || nameSpace.isEmpty())
			throw new PmxException(106025,
					new Object[] {""}, null);
		if (dataEnv.getCache().isLocked())
			throw new PmxException(106023,
					new Object[]{nameSpace}, null);
		try {
			URI systemId = this.schemaCatalog.resolveNamespaceAndSchemaLocation(null, nameSpace, schemaLocation);
			loadSchema(this.dataEnv.getCache(), schemaParser, is, schemaLocation, (systemId == null) ? null : systemId.toString());
		} catch (Exception e) {
			throw new PmxException(106020,
					new Object[] {nameSpace + " location " + schemaLocation}, e);
		}
	}

	// Register the schema in the data
	public void registerInlineSchema(Object inlineCache, String nameSpace, InputStream is) {
		if (nameSpace == null || nameSpace.length() == 0)
			throw new PmxException(106025,
					new Object[] { "" }, null);
		if (dataEnv.getCache().isLocked())
			throw new PmxException(106023,
					new Object[]{nameSpace}, null);

		// Set option, so that if another schema was already registered for a
		// namespace, it will override and replace the old one.
		schemaParser.setComponentProvider(((SchemaComponentCache)inlineCache).getComponentProvider());
		// The resolver may be null; both wrappers then return null for every lookup.
		schemaParser.setCatalogResolver(new IpmxSmResolver(resolver),
				new InlineSchemaCatalog(resolver));

		SchemaLoadOptions loadOptions = new SchemaLoadOptions();
		loadOptions.setOption(LoadOptions.OPTION_LAST_IN_WINS, "true");
		schemaParser.setSchemaLoadOptions(loadOptions);

		try {
			SchemaExceptionCatcher errs = new SchemaExceptionCatcher();
			// The namespace goes in the system-id slot and no schema location is given, unlike
			// loadSchema.
			ComponentBag componentBag = schemaParser.parse(null, is, nameSpace, errs);
			if (!errs.isEmpty()) {
				StringBuilder str = new StringBuilder();
				for (SchemaException e : errs)
					str.append(e.getLocalizedMessage()).append(' ');
				throw new PmxException(106006,
						new Object[]{nameSpace},
						new Exception(str.toString()));
			}

			((SchemaComponentCache)inlineCache).register(componentBag);
			this.dataEnv.getCache().register(componentBag);
		} catch (AbortException e) {
			throw new PmxException(106020,
					new Object[]{nameSpace}, e);
		} finally {
			// restore the environment's component provider and catalog
			schemaParser.setComponentProvider(this.dataEnv.getCache().getComponentProvider());
			schemaParser.setCatalogResolver(null, this.schemaCatalog);
			schemaParser.setSchemaLoadOptions(new SchemaLoadOptions());
		}
	}

	/**
	 * Collects every schema error instead of stopping at the first one. If any were caught, their
	 * messages are joined with spaces into one PmxException and nothing is registered. The
	 * persistent bridge reuses this method.
	 */
	public static void loadSchema(SchemaComponentCache cache,
			W3cXmlSchemaParser schemaParser, InputStream is, String schemaLocation,
			String systemId) throws AbortException {
		SchemaExceptionCatcher errs = new SchemaExceptionCatcher();
		ComponentBag componentBag = schemaParser.parse(schemaLocation, is, systemId, errs);
		if (!errs.isEmpty()) {
			StringBuilder str = new StringBuilder();
			for (SchemaException e : errs)
				str.append(e.getLocalizedMessage()).append(' ');
			throw new PmxException(106006,
					new Object[]{systemId},
					new Exception(str.toString()));
		}
		cache.register(componentBag);
	}

	@Override
	public void loadSchemas() {}

	@Override
	public void deleteSchemas() {}

	private PmxSchemaResolver resolver;
	
	/**
	 * Returns null for every location and namespace lookup.
	 */
	public static class NullSchemaCatalog implements SchemaCatalog {
		public URI resolveLocation(URI baseURI, String schemaLocation) {
			return null;
		}

		public URI resolveNamespaceAndSchemaLocation(URI baseURI, String namespace,
				String schemaLocation) {
			return null;
		}		
	}
	
	/**
	 * Adapts the PmxSchemaResolver to GenXdm's input-stream lookup during inline parsing.
	 */
	private static class IpmxSmResolver implements CatalogResolver {
		private PmxSchemaResolver resolver;

		public IpmxSmResolver(PmxSchemaResolver resolver) {
			this.resolver = resolver;
		}

		public InputStream resolveInputStream(URI resource_location)
				throws IOException {
			return (resolver == null) ? null : resolver.resolveInputStream(resource_location);
		}
	}

	/**
	 * Resolves namespaces through the PmxSchemaResolver but never resolves plain locations.
	 */
	private static class InlineSchemaCatalog implements SchemaCatalog {
		private PmxSchemaResolver resolver;

		public InlineSchemaCatalog(PmxSchemaResolver resolver) {
			this.resolver = resolver;
		}

		public URI resolveLocation(URI baseURI, String schemaLocation) {
			return null;
		}

		@Override
		public URI resolveNamespaceAndSchemaLocation(URI systemId, String namespace,
				String loc) {
			return (resolver == null) ? null : resolver.resolveNamespaceAndSchemaLocation(systemId, namespace, loc);
		}
	}
}
