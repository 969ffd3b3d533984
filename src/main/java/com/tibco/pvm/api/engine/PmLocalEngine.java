package com.tibco.pvm.api.engine;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.engine.util.PmEngineFaultHandler;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.services.paging.PmPagingListener;

/**
 * Interface that looks and works like a PVM engine.  All PmSession(s) that have been
 * created from a PmProcessEngine or that were created on a PVM using createEmbedded
 * contain a reference to a PmLocalEngine implementation.
 *
 * @see PmEngine
 */
public interface PmLocalEngine extends PmEngine {
    /**
     * Enum for all the status values.
     *
     */
    enum State {STOPPED, STARTING, RUNNING, SUSPENDING, SUSPENDED, RESUMING, STOPPING} 

    /**
     * Registers a callback with a maximum wait time for callback returns.
     * 
     * @param opCtx session context
     * @param cb callback interface 
     * @param delay (ms) max time to wait for return.  "0" means wait forever
     */
	void registerCallback(PmContext opCtx, PmEngineCallback cb, long delay);

	/**
     * Registers a callback.
     * 
     * @param opCtx session context
     * @param cb callback interface 
     */
    void registerCallback(PmContext opCtx, PmEngineCallback cb);
	
    /**
     * Unregister the callback for this session
     */
    void unregisterCallback();

    /**
     * Gets the registered callback from PmLocalEngine.
     * 
     * @return registered engine callback
     */
    PmEngineCallback getEngineCallback();

    /**
     * Set an alias for this engine. An alias is an optional unique
     * name that is assigned to an engine.
     *
     * @param opCtx session context
     * @param alias alternate text name for engine
     */
    void setAlias(PmContext opCtx, String alias);

    /**
     * Set flag to prepare engine for stop. This will prevent new work units from be started on engine.
     * Existing ones should run to completion.
     * 
     * @param opCtx session context
     */
    void prepareForStop(PmContext opCtx);

    /**
     * Identifies whether engine is in prepareForStop mode
     * 
     * @param context the context
	 * @return true if the engine is preparing for stop
     */
    boolean isPreparingForStop(PmContext context);

    /**
     * Start the engine.
     * 
     * @param opCtx session context
     */
    void start(PmContext opCtx);

    
    /**
     * Stop the engine.
     * 
     * @param opCtx session context
     */
    void stop(PmContext opCtx);

    /**
     * Get the engine's state.  Refer to PmLocalEngine.State
     * 
     * @return internal engine state
     */
    State getState();

    /**
     * Register a callback for paging activity.
     * 
     * @param cb paging callback
     */
	void setPagingListener(PmPagingListener cb);
	
	/**
	 * Gets the fault handler for the specified execution mode (persistent or transient). 
	 * 
	 * @param execMode the execution mode
	 * @return the fault handler
	 */
	PmEngineFaultHandler getDefaultFaultHandler(PmExecMode execMode);
	
	/**
	 * Sets the fault handler for the specified execution mode (persistent or transient).
	 * 
	 * @param execMode the execution mode
	 * @param handler the fault handler
	 */
	void setDefaultFaultHandler(PmExecMode execMode, PmEngineFaultHandler handler);

	/**
	 * Returns a flag that indicates whether or not the backend store is available. 
	 * 
	 * @return the availability
	 */
	boolean backendAvailable();
	
	/**
	 * Gets the diagnostics api
	 * @return PmEngineDiagnostics
	 */
	PmEngineDiagnostics getDiagnostics();
}
