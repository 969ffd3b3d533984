package com.tibco.pvm.system;

import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.util.notification.PmNotificationListener;

import java.util.Collection;
import java.util.Map;

/**
 * The local engine represents a single runtime engine.  An engine can optionally be
 * bound to a group, in which case
 * it will be granted membership as soon as it is started.  Groups can be accessed through
 * the local engine object, which provides API calls to acquire the local lock and query
 * group leader.  It also provides facilities for sending and receiving group notifications
 * (messages) to and from its peers.
 * 
 *
 */


@Deprecated
// N.B.: This class is deprecated in favor of a similarly-named one: com.tibco.pvm.api.engine.PmLocalEngine !!
public interface PvmEngine {

	/**
	 * Starts up the engine with the runtime system.
	 *
	 * @param ctx
	 * 		The container that holds state for this session
	 */
	
	public void start(PmContext ctx);
	
	/**
	 * Stops this engine and releases all acquired resources.
	 * 
	 * @param ctx
	 * 			the session wide context
	 */
	
	public void stop(PmContext ctx);
	
	/**
	 * Returns the current status of this engine.
	 * 
	 * @return	The current state representing the status of this engine.
	 */
	
	public PmLocalEngine.State getStatus();
	
	/**
	 * Get the name of the engine.
	 * 
	 * @return name of this engine.
	 */

	public String getName();

	/**
	 * Get a ID that identifies this engine within the group.
	 * 
	 * @return	Engine ID
	 */

	public int getEngineId();
	
	/**
	 * Indicates whether this engine currently has the group lock/has been granted the group lock.
	 * 
	 * @param ctx
	 * 			the session wide context
	 * 
	 * @return
	 * 		True if this engine has the group lock, False if not.
	 */
	
	public boolean haveGroupLock(PmContext ctx);
	
	/**
	 * Acquires the distributed group lock.  The method blocks until the lock
	 * is acquired by the engine. 
	 * 
	 * @param ctx
	 * 			the session wide context
	 */
	
	public void acquireGroupLock(PmContext ctx);

	/**
	 * Acquires the distributed group lock with timeout.  If the lock cannot 
	 * be acquired within the timeout period, the request is cancelled and a value
	 * of false is returned.
	 * 
	 * @param ctx
	 * 			the session wide context
	 * 
	 * @param timeout
	 * 		 The amount of time in milliseconds for which the method should wait to acquire
	 * 		 the lock.
	 * 
	 * @return
	 * 		False if the lock could not be acquired within the time out period.  True otherwise.
	 */

	public boolean acquireGroupLock(PmContext ctx, int timeout);

	/**
	 * Releases the distribution group lock.
	 * 
	 * @param ctx
	 * 			the session wide context
	 */

	public void releaseGroupLock(PmContext ctx);
	

	/**
	 * Indicates whether this engine is the group leader.
	 * 
	 * @param ctx
	 * 			the session wide context
	 * 
	 * @return
	 * 		True if this engine is the group leader. False if not.
	 */

	public boolean isGroupLeader(PmContext ctx);
	
	/**
	 * Returns the names of the current effective group members.
	 * 
	 * @return
	 * 		Collection containing the group member names.
	 */

	public Collection<String> getGroupMembers();
	
	/**
	 * Sends a notification event to this engine's peers.
	 * 
	 * @param ctx
	 * 			the session wide context
	 * 
	 * @param eventCode
	 * 			The event code identifying the notification event
	 * 
	 * @param dataMap
	 * 
	 */
	
	public void sendGroupNotification(PmContext ctx, int eventCode, Map<String, String> dataMap);
	
	/**
	 * Registers a group notification listener with this engine.
	 * 
	 * @param ctx
	 * 			the session wide context
	 * 
	 * @param listener
	 * 			The PmNotificationListener to be registered.
	 */

	public void addNotificationListener(PmContext ctx, PmNotificationListener listener);
	
	/**
	 * Removes a group notification listener.
	 * 
	 * @param ctx
	 * 			the session wide context
	 * 
	 * @param listener
	 * 			The PmNotificationListener to be removed.
	 */

	public void removeNotificationListener(PmContext ctx, PmNotificationListener listener);
	
	/**
	 * Enables module readiness check, where modules downloaded from
	 * remote storages module goes through a ready cycle.
	 * 
	 * @param ctx
	 * 			the session wide context
	 * 
	 * @param enable
	 * 			enable the readiness check
	 * 
	 * @param storageMaster
	 * 			true if this engine can be the master for module readiness synchronization
	 */

	@Deprecated
	public void enableModuleReadiness(PmContext ctx, boolean enable, boolean storageMaster);
	
	/**
	 * Marks the module as ready.  N.B.: It is up to the application workflow
	 * to determine if the module is ready.
	 * 
	 * @param ctx
	 * 			the session wide context
	 * 
	 * @param module
	 * 			the module
	 * 
	 * @param isReady
	 * 			true if the module is ready.  
	 */

	@Deprecated
	public void setModuleReady(PmContext ctx, PmModule module, boolean isReady);
	
	/**
	 * Checks if a module is ready.
	 * 
	 * @param ctx
	 * 			the session wide context
	 * 
	 * @param module
	 * 			the module to be checked
	 * 
	 * @return true if the module is ready.  false otherwise.
	 */

	@Deprecated
	public boolean isModuleReady(PmContext ctx, PmModule module);

	/**
	 * "Bind to Group."
	 * 
	 * @param ctx
	 * 			the session wide context
	 * 
	 * @param group
	 * 			The group to bind to.
	 */

	@Deprecated
	public void bindToGroup(PmContext ctx, PmGroup group);
}
