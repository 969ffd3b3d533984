package com.tibco.pvm.services.checkpoint;

import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.helpers.PmVersionHelper;
import com.tibco.pvm.api.helpers.specs.PmHelperSpecs;
import com.tibco.pvm.api.helpers.specs.PmVersionSpec;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.pvm.PvmDataType;

import java.util.List;

/**
 * Immutable description of one checkpoint row: owning application and module, process URI,
 * resolved definition and duplicate key.
 */
public class PmCheckpointMetadata {
	/**
	 * Setting name used as the version attribute when looking modules up by exact version.
	 */
	private static final String COMPONENT_VERSION_NAME = "$bx_componentVersion";
	private final PmApplication	application;
	private final PmModule		ownerModule;	// may be null
	private final String		processURI;
	private final PmProcessDefinition processDefinition; // may be null
	private final String		dupKey;

	
	/**
	 * constructor for row built by model
	 * @param ctx
	 * @param processURI
	 * @param moduleId
	 * @param definitionId
	 * @param dupKey
	 */
	public PmCheckpointMetadata(PmContext ctx, String processURI,
			long moduleId, long definitionId,
			String dupKey) {
		// Module and definition are found by id; either may be null if not found, and the
		// application is null whenever the module is.
		this.processURI = processURI;
		this.ownerModule = ctx.getObjectFinder().findModule(moduleId);
		if (this.ownerModule != null) {
			// The application name is read from the module's local settings, so a module without
			// "$PVM_APPLICATION_NAME" gives a null name to the lookup.
			String appName = (String) this.ownerModule.getLocalSettings(ctx).getSetting("$PVM_APPLICATION_NAME");
			this.application = ctx.getSession().getApplicationManager().getApplication(ctx, appName);
		} else
			this.application = null;
		// Looked up by id alone, with no module given; the cast assumes any result is a process
		// definition.
		this.processDefinition = (PmProcessDefinition) ctx.getObjectFinder().findProcess(null, definitionId);
		this.dupKey = dupKey;
	}
	/**
	 * constructor for row built from manual registration
	 * @param ctx
	 * @param processURI
	 * @param app
	 * @param ownerModule
	 * @param moduleName
	 * @param moduleVer
	 * @param definitionName
	 * @param dupKey
	 */
	public PmCheckpointMetadata(PmContext ctx, String processURI,
			PmApplication app, PmModule ownerModule, 
			String moduleName, String moduleVer, String definitionName,
			String dupKey) {
		// Application and owner module are taken as given; only the definition is resolved, from
		// the module named by moduleName and moduleVer.
		this.processURI = processURI;
		this.application = app;
		this.ownerModule = ownerModule;
		// look up the module with exactly the given version
		PmVersionSpec vs = PmHelperSpecs.newVersionSpec(COMPONENT_VERSION_NAME, PvmDataType.VERSION,
				true, "[" + moduleVer + "," + moduleVer + "]");
		List list = ctx.getRtHelpers(PmExecMode.IN_MEMORY).getVersionHelper().findModules(ctx, moduleName, vs);
		// If several modules match, the first returned is used; none leaves the definition null
		// rather than failing.
		PmModule prevModule = list.isEmpty() ? null : (PmModule) list.get(0);

		PmProcessDefinition pd = (prevModule == null) ? null : prevModule.getDefinition(ctx, definitionName);
		this.processDefinition = pd;
		this.dupKey = dupKey;
	}
	
	/**
	 * constructor taking only String descriptors of the modules
	 * @param ctx
	 * @param processURI
	 * @param appName
	 * @param ownerModuleName
	 * @param ownerModuleVer
	 * @param moduleName
	 * @param moduleVer
	 * @param definitionName
	 * @param dupKey
	 */
	public PmCheckpointMetadata(PmContext ctx, String processURI, 
			String appName, 
			String ownerModuleName, String ownerModuleVer,
			String moduleName, String moduleVer,
			String definitionName,
			String dupKey) {
		// Everything is resolved from names; any lookup that finds nothing leaves that field null.
		this.processURI = processURI;
		application = ctx.getSession().getApplicationManager().getApplication(ctx, appName);

		PmVersionHelper versionHelper = ctx.getRtHelpers(PmExecMode.IN_MEMORY).getVersionHelper();
		// Exact-version match for the owner module, built the same way as in the other
		// constructor.
		PmVersionSpec vs = PmHelperSpecs.newVersionSpec(COMPONENT_VERSION_NAME, PvmDataType.VERSION,
				true, "[" + ownerModuleVer + "," + ownerModuleVer + "]");
		List list = versionHelper.findModules(ctx, ownerModuleName, vs);
		this.ownerModule = list.isEmpty() ? null : (PmModule) list.get(0);

		// A second exact-version spec for the module that holds the definition, which may differ
		// from the owner module.
		vs = PmHelperSpecs.newVersionSpec(COMPONENT_VERSION_NAME, PvmDataType.VERSION,
				true, "[" + moduleVer + "," + moduleVer + "]");
		list = versionHelper.findModules(ctx, moduleName, vs);
		PmModule prevModule = list.isEmpty() ? null : (PmModule) list.get(0);
		PmProcessDefinition pd = (prevModule == null) ? null : prevModule.getDefinition(ctx, definitionName);
		this.processDefinition = pd;
		this.dupKey = dupKey;
	}
	/**
	 * @return the application
	 */
	public PmApplication getApplication() {
		return application;
	}
	/**
	 * @return the ownerModule
	 */
	public PmModule getOwnerModule() {
		return ownerModule;
	}
	/**
	 * @return the processURI
	 */
	public String getProcessURI() {
		return processURI;
	}
	/**
	 * @return the processDefinition
	 */
	public PmProcessDefinition getProcessDefinition() {
		return processDefinition;
	}
	/**
	 * @return the dupKey
	 */
	public String getDupKey() {
		return dupKey;
	}
	
	
}
