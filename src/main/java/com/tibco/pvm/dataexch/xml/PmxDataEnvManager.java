/*
 * Maps registry keys to data environments: a fixed system key, module URIs and process URIs.
 * Work-unit lookups try the process entry first and fall back to the module entry. A null work
 * unit, a null module, or an application without a reference module gets the shared system
 * environment instead. Process environments are derived from the module environment, so
 * newModuleDataEnv must run for a module before newProcessDataEnv for its processes. The registry
 * and the creator are beans fetched through IpmAccessorHelper on every call.
 */
package com.tibco.pvm.dataexch.xml;

import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.util.PmxSchemaResolver;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;

import java.util.Collection;
import java.util.List;

public class PmxDataEnvManager {
	private static final String SYSTEM_KEY = "SYSTEM";
	
	private PmxDataEnvManager() 
	{
	}
	public static PmxDataEnv getSystemDataEnv(final PmContext ctx) {
		PmxDataEnv sde = registry(ctx).getDataEnv(SYSTEM_KEY);
		if (sde == null) {
			sde = createSystemDataEnv(ctx);
		}
		return sde;
	}
	
	/**
	 * The class-level lock plus the second lookup means two threads that both missed in
	 * getSystemDataEnv create and register only one system environment, and the later thread
	 * returns the first one's instance.
	 */
	private synchronized static PmxDataEnv createSystemDataEnv(final PmContext ctx) {
		// check again in case another thread created the 
		// system dataEnv already
		PmxDataEnv sdeTmp = registry(ctx).getDataEnv(SYSTEM_KEY);
		if (sdeTmp == null) {
			sdeTmp = creator(ctx).newDataEnv(ctx, null, null, null, false);
			registry(ctx).putDataEnv(SYSTEM_KEY, sdeTmp);
		}
		return sdeTmp;	
	}
	
	public static PmxDataEnv getDataEnv(final PmContext ctx, 
			final PmWorkUnit workUnit) {
		if (workUnit == null) {
			return getSystemDataEnv(ctx);
		}
		
		final String processURI = workUnit.getPrototype(ctx).getProcess(ctx).getId().getURI();
		PmxDataEnv dataEnv = registry(ctx).getDataEnv(processURI);
		
		// When there is no process-level entry, the module entry is used. If that is missing too,
		// the method returns null rather than the system environment.
		if(dataEnv == null) {
			
			String moduleURI = workUnit.getPrototype(ctx).getModule(ctx).getId().getURI();
			dataEnv = registry(ctx).getDataEnv(moduleURI);
		}
		
		return dataEnv;
	}

	public static PmxDataEnv getApplicationDataEnv(final PmContext ctx, 
			final PmApplication application) {
		// Only a missing reference module falls back to the system environment; a module that is
		// not registered yields null.
		if (application.getReferenceModule(ctx) == null) {
			return getSystemDataEnv(ctx);
		}
		
		final String moduleURI = application.getReferenceModule(ctx).getId().getURI();
		return registry(ctx).getDataEnv(moduleURI);
	}
	
	public static PmxDataEnv getModuleDataEnv(final PmContext ctx, 
			final PmModule module) {
		if (module == null) {
			return getSystemDataEnv(ctx);
		}
		
		final String moduleURI = module.getId().getURI();
		return registry(ctx).getDataEnv(moduleURI);
	}
	
	public static PmxDataEnv newModuleDataEnv(final PmContext ctx, 
			final PmModule module, final PmxSchemaResolver schemaResolver, 
			final Object cache,
			final boolean disableXSD) {
		final String moduleURI = module.getId().getURI();
		PmxDataEnv dataEnv = registry(ctx).getDataEnv(moduleURI);
		// Get-or-create: an existing entry for the module URI is returned unchanged, and the
		// resolver, cache and disableXSD arguments then have no effect.
		if (dataEnv == null) {
			dataEnv = creator(ctx).newDataEnv(ctx, module, schemaResolver, cache, disableXSD);
			registry(ctx).putDataEnv(moduleURI, dataEnv);
		}
		return dataEnv;
	}
	
	public static PmxDataEnv newProcessDataEnv(
			final PmContext ctx, final String processDefName, 
			final PmProcess process, final Object cache) {
		final String procDefURI = process.getPrototype(ctx).getId().getURI();
		PmxDataEnvRegistry registry = registry(ctx);
		PmxDataEnv dataEnv = registry.getDataEnv(procDefURI);
		if(dataEnv == null) {
			PmxDataEnv moduleDataEnv = 
				PmxDataEnvManager.getModuleDataEnv(ctx, process.getModule(ctx));
			// The module environment must already be registered; otherwise a PmxException carrying
			// the module URI is thrown.
			if (moduleDataEnv != null)
				dataEnv = moduleDataEnv.newProcessDataEnv(processDefName, process, cache);
			else
				// module data env is missing
				throw new PmxException(106010,
									   new Object[]{process.getModule(ctx).getId().getURI()},
		        					   null);
			
			// A null result from the module environment is passed back to the caller without being
			// registered.
			if(dataEnv != null)
				registry.putDataEnv(procDefURI, dataEnv);
		}
		
		return dataEnv;
	}
	
	public static boolean removeDataEnv(final PmContext ctx, final PmModule m, boolean deleteGlobalSchemas) {
		PmxDataEnvRegistry registry = registry(ctx);
		// Process entries are removed first, one per definition URI that the module reports,
		// before the module entry itself.
		for (PmProcessDefinition def : (List<PmProcessDefinition>)(List)m.getDefinitions(ctx)) {
			PmxDataEnv pde = registry.getDataEnv(def.getId().getURI());
			if (pde != null) {
				if (deleteGlobalSchemas) {
					pde.deleteSchemas();
				}
				registry.removeDataEnv(def.getId().getURI());
			}
		}
		String moduleURI = m.getId().getURI();
		PmxDataEnv dataEnv = registry.getDataEnv(moduleURI);
		if(deleteGlobalSchemas && dataEnv != null) {
			dataEnv.deleteSchemas();
		}
		// True only when a module entry existed; removing process entries does not affect the
		// result.
		return registry.removeDataEnv(moduleURI);
	}
	
	public static Collection<PmxDataMessageTypes> getSupportedBridgeTypes(final PmContext ctx) {
		return creator(ctx).getSupportedBridgeTypes();
	}
	
    private static PmxDataEnvCreator creator(final PmContext pctx) {
    	return (PmxDataEnvCreator) IpmAccessorHelper.getBeanAccessor(pctx).getBean(
			"pvm-xml-dataenv-creator", PmxDataEnvCreator.class);
    }
    
    private static PmxDataEnvRegistry registry(final PmContext pctx) {
    	return (PmxDataEnvRegistry) IpmAccessorHelper.getBeanAccessor(pctx).getBean(
			"pvm-xml-dataenv-registry", PmxDataEnvRegistry.class);
    }
}
