package com.tibco.pvm.system;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.api.event.PmEventListener;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.session.PmSessionFactory;
import com.tibco.pvm.runner.PmProcessRunnerManager;
import com.tibco.pvm.system.recovery.PmRecoveryHandler;
import com.tibco.pvm.system.registry.PmRegistryRoster;
import com.tibco.pvm.util.PmCodeTranslator;

import java.io.InputStream;

/**
 * A built PVM system; instances come from PvmSystemForge.newSystem.
 */
public interface PvmSystem {

	/**
	 * Returns the underlying id for this system.
	 * 
	 * @return
	 * 	the system id, as a string
	 */
	
	public String getId();
	
	/**
	 * Returns the underlying engine for this system
	 * 
	 * @return
	 * 		The engine backing this system.
	 */
	
	public PmLocalEngine getLocalEngine();
	
	
	/**
	 * Factory for sessions on this system.
	 */
	public PmSessionFactory getSessionFactory();

	/**
	 * Returns {@link PmRegistryRoster} for a system.
	 * @return register roster obj.
	 */
	public PmRegistryRoster getRegistryRoster();
	
	public PmProcessRunnerManager getProcessRunnerManager();

	/** Registers the code translator for a system.
	 */
	
	public void registerCodeTranslator(PmCodeTranslator translator);
	
	/**
	 * Returns the translator registered for the given type.
	 */
	public PmCodeTranslator getCodeTranslator(PmCodeTranslator.Type type);

	
	/**
	 * Returns the system descriptor that was passed in when building this system.
	 *  
	 * @return {@link PvmSystemDescriptor}
	 */
	
	public PvmSystemDescriptor getDescriptor(PmContext ctx);

	/**
	 * Read the declarations from the configuration file.
	 * 
	 * @param ctx
	 * @param reader
	 */
	
	public void readConfigurationFile(PmContext ctx, InputStream reader);
	
	/**
	 * Sets a custom init object under the given name.
	 * @param ctx
	 * @param soName
	 * @param initObject
	 */
	public void setBehaviorInitObject(PmContext ctx, String soName, Object initObject);
	
	/**
	 * Sets the handler used when recovering from storage.
	 * @param ctx
	 * @param recoveryHandler
	 */
	public void setRecoveryHandler(PmContext ctx, PmRecoveryHandler recoveryHandler);
	
	/**
	 * Register an event listener on the system
	 * @param ctx
	 * @param execMode
	 * @param listener
	 */
	public void setEventListener(PmContext ctx, PmExecMode execMode, PmEventListener listener);
	
	/**
	 * Kept for the deprecated PvmEngine API; getLocalEngine is the replacement.
	 */
	@Deprecated
	public PvmEngine getEngine();
	
	@Deprecated
	public Object getRootContext();
}
