package com.tibco.pvm.api.engine;

import com.tibco.pvm.api.session.PmContext;

import java.util.Map;

/**
 * Interface that looks and works like a PVM engine.  The embedded runtime used by a PmSession
 * may be retrieved as a PmEngine interface instance.  PmProcessService instances are PmEngine
 * compatible objects. 
 *
 */
public interface PmEngine {

	/**
	 * Possible status values for a PmEngine.
	 * ACTIVE - engine is operational
	 * SHUTDOWN - engine is in the process of shutting down
	 * FAILED - the engine state is set to FAILED if it was active but it can no longer
	 *          monitor the engine store because the engine store has become unavailable
	 *          due to conditions such as an underlying database failure.  The embedded data 
	 *          access layer will have an error state set that contains the database error.
	 * UNACCESSIBLE - the engine is not accessible due to some kind of communications problem
	 *                in an 'inside out' scenario such as service processing. 
	 *                
	 *
	 * @see PmLocalEngine
	 */
    enum Status {
        /**
         * Engine is operational.
         */
        ACTIVE, 
        /**
         * Engine is in the process of shutting down.
         */
        SHUTDOWN, 
        /**
         * Set when an active engine can no longer monitor its store, for example after a database
         * failure; the data access layer then holds the database error.
         */
        FAILED,
        /**
         * Engine cannot be reached because of a communications problem, such as in service
         * processing.
         */
        UNACCESSIBLE
    }

    /**
     * Get the engine name. 
     * 
     * @return engine name
     */
    String getName();
    
    /**
     * Get the engine alias.
     * 
     * @return engine alias (can be null)
     */
    String getAlias();
    
    /**
     * Get the engine id. 
     * 
     * @return engine id
     */
    int getId();

    /**
     * Get the host name for the engine.
     * 
     * This function only returns the host name for local,
     * accessible engines. 
     * 
     * It returns null for any remote engine.   
     * 
     * @return host name for the engine
     */
    String getHostName();

    /**
     * Indicates whether this engine is the leader engine. 
     * 
     * @return true if leader and false otherwise
     */
    boolean isLeader();
    
    /**
     * Indicates whether this engine is a remote engine. 
     * 
     * @return true if remote and false otherwise
     */
    boolean isRemote();
    
    /**
     * Get the status for this engine.  This function is only applicable to
     * a local engine.  It always returns null for a remote engine.
     * 
     * @return status 
     */
    Status getStatus();
    
    /**
     * Sends a notification to target engine.
     * @param opCtx session context
     * @param code user-specify code for notification. This is passed to callback client  
     * @param parms any parms for the notification. For example, could be service name and operation name to call
     */
    void sendNotification(PmContext opCtx, int code, Map<String, String> parms);
}
