package com.tibco.pvm.api.engine;

import com.tibco.pvm.api.resource.PmResource;

/**
 * A callback interface that can be registered with a local engine in order to receive 
 * certain event notifications from that engine.  Callback interfaces provide synchronous
 * information as opposed to persistent engine events and can therefore be useful in 
 * some situations for events such as engine state changed. 
 *
 * @see PmLocalEngine
 */
public interface PmEngineCallback {

	/**
     * Engine State Change enum
     */
    public enum EngineState {START, STOP, SUSPEND, RESUME};

    /**
     * Invoked when some aspect state with one or more resources related to this engine 
     * changes.  For example, engine state changes (e.g. active, accessible, etc).
     * 
     * @param resource The newly generated resource that changed 
     */
    void resourceChangedEngines(PmResource resource);

    /**
     * Invoked when an engine state change occurs.
     * @param state the engine state change
     * @param isLocalEngine flag to identify whether if it is a local engine   
     * @param engineName name of the engine
     */
    void engineStateChange(EngineState state, boolean isLocalEngine, String engineName);

    /**
     * Invoked when engine status changes.  Refer to PmEngine.Status.
     * 
     * @param status engine status
     */
    void engineStatus(PmEngine.Status status);
    
    /**
     * Invoked when engine state changes.  Refer to PmLocalEngine.State.
     * 
     * @param state engine state
     */
    void engineState(PmLocalEngine.State state);
    
    /**
     * Delivers the dump string of the threads in the worker thread pool.
     * 
     * @param dump threads dump text
     */
    void workerThreadDump(String dump);

    /**
     * Invoked when the engine store becomes unaccessible or accessible.
     * 
     * @param accessible indicates whether the engine store is accessible
     */
    void storeAccessible(boolean accessible);

    /**
	 * Callback indicating that a new engine in the system seen
	 * 
	 * @param engineName name of the engine
	 * @param engineAlias alias of the engine
	 * @param hostName host name of the engine
	 */
	void onEngine(String engineName, String engineAlias, String hostName);

	/**
	 * Callback indicating that a new resource is added to the system
	 * Process adapters might be affected (process deployed or undeployed)
	 * 
	 * @param resourceType identifies resource type
	 * @param processName only valid if resource type is process adapter
	 */
	void onResource(String resourceType, String processName);

}
