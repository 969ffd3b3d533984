package com.tibco.pvm.api;

import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLocalSettings;

import java.util.List;

/**
 * This object is a namespace for all logical model-related objects related to a specific logicaL model version. Modules can be nested.
 * <p>
 * Please note that this class does not provide support for module versioning so it is the responsibility of the user application
 * to update modules and correctly manage them.
 * <p>
 */
public interface PmModule extends PmModelObject {
	/**
	 * Access version of this process model. 
	 * @return module version.
	 */
	int getVersion(PmContext context);
	
    /**
     * Get a process definition from this module.
     * @param context PVM context
     * @param className process class name
     * @return a process product with the specified class name or <code>null</code> if process must be created.
     */
    PmProcessDefinition getDefinition(PmContext context, String className);
    
    /**
     * Get all process definitions in this module
     * @param context PVM context
     * @return process definitions contained by this module
     */
    List<PmProcessDefinition> getDefinitions(PmContext context);
    
    /**
     *  Create a process product.
     *  @param context PVM context
     *  @param objectType PVM object type of the product
     *  @param name class name of the the product
     *  @param processType the process type -- <code>PmObjectType.PROCESS_DEFINITION</code> or <code>PmObjectType.PROCESS_INSTANCE_PROTOTYPE</code>.
     *  @return new process product
     */
    PmProcessDefinition createDefinition(PmContext context, PmObjectType objectType, String name, PmObjectType processType);
    
    /**
     * Return true if this is the deployed version of this module. 
     * There can only be one deployed version of each module in each engine image. 
     * @return true if this is the deployed version
     */
    boolean isDeployed(PmContext context);
    
    /**
     * Checks if module is deployed and active
     * @param context PmContext
     * @return <code>true</code> if module is active <code>false</code> otherwise
     */
	boolean isActive(PmContext context);

    /**
     * Callers should check this before deleting a module, since a module still in use may not be
     * removable.
     */
    boolean canBeDeleted(PmContext context);
    
    /**
     * Sets module ready flag
     * @param context PmContext
     * @param isReady <code>true</code> if module is ready <code>false</code> otherwise 
     */
	void setReady(PmContext context, boolean isReady);

	/**
	 * Checks if module is ready to use flag
	 * @return <code>true</code> if module ready <code>false</code> otherwise 
	 */
	boolean isReady();

	/**
	 * Marks module as finalized.
	 * Engine flushes all resources immediately once all running process instances are finished. 
	 */
	void finalize(PmContext context);

	/**
	 * Checks if finalize is requested for the module.
	 * @return <code>true</code> if module finalized <code>false</code> otherwise 
	 */
	boolean isFinalized(PmContext context);
	
	/**
	 * Retrieves/Creates module local settings.
	 * Module local settings loaded immediately prior module deserialisation and associated with the model.  
	 * @return local settings for the module
	 */
	PmLocalSettings getLocalSettings(PmContext context);
	
	/**
	 * Returns the module this one was derived from, following the getPrototype pattern of every
	 * model object.
	 */
	public PmModule getPrototype(PmContext context);
    
	/**
	 * VERSION resolves to "__Version".
	 */
	public interface SysAttr extends PmModelObject.SysAttr {
		public static final String VERSION = PmModelObject.SYS_ATTR_PREFIX + "Version";
	}
}
