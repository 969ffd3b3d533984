/*
 * Persistent schema bridge that stores schema text per module through the IpmxSchemaManager bean
 * and loads it into the data environment's cache. The constructor fetches the manager and
 * configures the parser with the environment cache, an IpmxGenxCatalog and a module-scoped
 * resolver. It then calls loadSchemas, so the bridge starts with every stored schema of its module
 * already parsed. registerSchema only stores text and does not parse it. deleteSchemas removes the
 * module's stored schemas.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmxSchema;
import com.tibco.pvm.dataexch.xml.util.PmxSchemaResolver;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.IpmxGenxMetaBridge;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.infra.util.IpmxSchemaManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.genxdm.xs.resolve.SchemaCatalog;

public class IpmxGenxPersistentMetaBridgeImpl extends IpmxGenxMetaBridge {
	
	public IpmxGenxPersistentMetaBridgeImpl(PmContext context,
			PmxGenxDataEnv env, long moduleID) {
		super(env);
		this.context = context;
		this.id = moduleID;

		IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);	
		this.schemaManager = (IpmxSchemaManager)accessor.getBean("pvm-manager-xmlschema", IpmxSchemaManager.class);
		this.schemaCatalog = new IpmxGenxCatalog();
		
		schemaParser.setComponentProvider(env.getCache().getComponentProvider());
		schemaParser.setCatalogResolver(new IpmxGenxSmResolver(context, moduleID, env.getSystemSettings()), schemaCatalog);
		// Runs last because loading needs the component provider and catalog resolver set above. A
		// locked cache makes construction fail.
		this.loadSchemas();
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public PmxSchemaResolver getResolver(){
		// No PmxSchemaResolver is kept; lookups go through the module-scoped resolver set on the
		// parser.
		return null;
	}
	
	@Override
	public SchemaCatalog getSchemaCatalog() {
		return this.schemaCatalog;
	}

	// Store the schema for the module unless it is already stored
	public void registerSchema(String nameSpace, InputStream is, String schemaLocation) {
		if (nameSpace == null || nameSpace.isEmpty())
			throw new PmxException(106025,
					new Object[] { "" }, null);
		if (dataEnv.getCache().isLocked())
			throw new PmxException(106023,
					new Object[]{nameSpace}, null);

		// If a schema is already stored for this module, namespace and location, the stream is
		// left unread and the stored one is kept.
		PmxSchema xpmSchema = schemaManager.getSchema(context, id, nameSpace, schemaLocation);
		if (xpmSchema == null){
			BufferedReader br = null;
			try {
				// The stream is decoded as UTF-8 regardless of any encoding the schema declares.
				br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				throw new PmxException(106021,
						new Object[] {nameSpace}, e1);
			}
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				// Lines are joined with a line break after each, so the stored text keeps its
				// newlines.
				while ((line = br.readLine()) != null)
					sb.append(line).append('\n');
			} catch (IOException e) {
				throw new PmxException(106020,
						new Object[] {nameSpace + " location " + schemaLocation}, e);
			}
			xpmSchema = schemaManager.registerSchema(context, id, nameSpace, sb.toString(), schemaLocation);
		}
		
		// This also catches a null result from the manager's registerSchema.
		if (xpmSchema == null)
			throw new PmxException(106021,
					new Object[] {nameSpace + " location " + schemaLocation}, null);
	}

	// Register inline the schema in the data
	public void registerInlineSchema(Object inlineCache, String nameSpace, InputStream is) {
		// The inline cache argument is ignored; the schema is stored with a null location.
		registerSchema(nameSpace, is, null);		
	}

	@Override
	public void loadSchemas() {
		if (this.dataEnv.getCache().isLocked())
			throw new PmxException(106023, null, null);
	
		// Stops at the first schema that fails, so later schemas stay unloaded. Each failure is
		// rewrapped with its namespace and location.
		for (PmxSchema schema : schemaManager.getSchemasForModule(context,id)) {
			try {
				URI systemId = this.schemaCatalog.resolveNamespaceAndSchemaLocation(null, schema.getNamespace(), schema.getSchemaLocation());
				IpmxGenxMetaBridgeImpl.loadSchema(dataEnv.getCache(), schemaParser, schema.getSchemaAsStream(), schema.getSchemaLocation(),(systemId == null) ? null : systemId.toString());
			} catch (Exception e) {
				throw new PmxException(106020, 
						new Object[] {schema.getNamespace() + " location " + schema.getSchemaLocation()}, e);
			}
		}
	}

	@Override
	public void deleteSchemas() {
		schemaManager.deleteSchemas(context, id);
	}

	private final PmContext context;
	private long id;
	private IpmxSchemaManager schemaManager;
}
