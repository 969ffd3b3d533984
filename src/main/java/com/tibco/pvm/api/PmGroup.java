package com.tibco.pvm.api;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.util.notification.PmNotificationListener;

import java.util.List;
import java.util.Map;

/**
 * Provides operations for PmEngine group session associated with the application specified in the <code>PmContext</code>.
 */
public interface PmGroup extends PmObject {
    /**
     * SINGLETON follows the single-leader lock flow and DISTRIBUTED the opportunistic lock flow
     * described below.
     */
    enum Type {
        SINGLETON,
        DISTRIBUTED
    }

    /*
     * singleton flow:
     *  - json deploy request arrives at PmEngine
     *  - Considered a "leader candidate", acquires the lock since noone else contends nor possesses it
     *  - thus is the "leader", processes the request for a leader (i.e. independent on the request's "singleton" flag)
     *  - further requests stick to the same leader until it releases the lock
     *  - (in a crash scenario it will be lock stealing after heartbeat timeout)
     * distributed flow:
     *  - PmEngine needs to acquire a free opportunistic lock for the group
     *  - if success, this engine is the "leader"
     *  - if failure, this engine must pick a random one from all engines
     */
    //==================================================================================================================
    // NEW API
    //==================================================================================================================

    /**
     * Check if module referenced by context is deployed on every member
     * <br> check each engine to be sure it actually contains the module with correct version and it is activated
     * @see #isDeployed(PmContext, PmModule)
     * @return <code>true</code> if module referenced by context is deployed on all members <code>false</code> otherwise.
     */
    boolean isModuleReady(PmContext context, PmModule module);

    /**
     * Sends notification (in "fire and forget" manner) to every member
     * <br> create and schedule the en-queuing to engine installed listeners (sync)
     * <br> every other engine receives the call and creates local-scheduling for listeners
     */
    void sendNotification(PmContext context, int notificationType, Map<String, String> attributes);

    /**
     * Adds module engine listener for any module deployment/undeployment event within the engine group.
     */
    void addNotificationListener(PmContext context, PmNotificationListener listener);

    /**
     * Removes module engine listener for any module deployment/undeployment event within the engine group.
     */
    void removeNotificationListener(PmContext context, PmNotificationListener listener);

    /**
     * Tests if engine group is currently locked by the same owner.
     * <p>
     * <b>Note</b>: singleton mode of operation expects engine group to use singleton membership service (lock).
     *
     * @return <code>true</code> if engine group is locked by the same owner or <code>false</code> otherwise.
     */
    boolean haveLock(PmContext context);

    /**
     * Tries to acquire lock on engine group.
     * <p>
     * <b>Note</b>: singleton mode of operation expects engine group to use singleton membership service (lock).
     * Lock can be acquired once by specified owner, repeated calls cause no effect.
     * <pre><code>
     * // retry count to acquire the lock if can't acquired
     * int engineCount = getAllEngines().size();
     * int tryCount = engineCount/2 + 1;
     * int timeout = 1000*60
     *
     * for (int i = 1; i <= tryCount; i++) {
     *   if (acquireLock(context, timeout) )
     *       break;
     * }
     * </code></pre>
     *
     * @return <code>false</code> if engine group cannot be acquired during period of time, specified by timeout.
     */
    boolean acquireLock(PmContext context, int timeout);

    /**
     * Overload without a timeout; unlike the timed variant it reports no success or failure, so
     * check haveLock afterwards if that matters.
     */
    void acquireLock(PmContext context);

    /**
     * Releases previously acquired lock on engine group.
     * <p>
     * <b>Note</b>: singleton mode of operation expects engine group to use singleton membership service (lock).
     */
    void releaseLock(PmContext context);

    /**
     * Gets all engines and collect deployed count of engines per each admin domain
     * <pre>
     *     List<PmEngine> allEngine = group.getAllEngines(context);
     *     for(AdminDomain domain: domains){
     *       int v=0;     //in case
     *         for (PmEngine engine:allEngine){
     *             if(engine.isAdmin(domain)){
     *                if(engine.hasModuleDeployed(moduleId)) {
     *                 v++;
     *             }
     *         }
     *
     *         Map<AdminDomain,Integer> map;  //collect map information
     *         map.add(domain,v)
     *     }
     * </pre>
     *
     * @return list of all engines
     */
    List<PmEngine> getAllEngines(PmContext context);

    /**
     * Returns current list of known members.
     * <p>
     * Note, no dead member check is performed.
     *
     * @return list of member engines
     */
    List<PmEngine> getMembers(PmContext context);

    //==================================================================================================================
    // PENDING REVIEW
    //==================================================================================================================

    /**
     * Retrieves engine's name from application settings context.
     *
     * @see PmContext#getApplicationSettings()
     * @deprecated use {@link PmEngine#getName(PmContext)}
     */
    @Deprecated
    String getName(PmContext context);

    /**
     * Sets engine name in application settings context.
     *
     * @deprecated use {@link PmEngine#setName(PmContext, String)}
     */
    @Deprecated
    void setName(PmContext context, String name);

    /**
     * @deprecated use {@link #getType()}
     */
    @Deprecated
    boolean isSingleton();

    /**
     * @deprecated use {@link PmModule}
     */
    @Deprecated
    PmModule getDeployedModule(PmContext context, String name, Integer version);

    /**
     * @deprecated use {@link PmEngine#getModules(PmContext)}
     */
    @Deprecated
    List<PmModule> getDeployedModuleVersions(PmContext context, String name);

    /**
     * @deprecated use {@link PmEngine#getModules(PmContext)}
     */
    @Deprecated
    List<PmModule> getDeployedModules(PmContext context, boolean latestVersionsOnly);
    
    /**
     * @deprecated use {@link PmEngine#getModules(PmContext)}
     */
    @Deprecated
    List<PmModule> findDeployedModulesByName(PmContext context, String moduleName);
    
    /**
     * Check if module referenced by context is deployed on the group
     * <br> it actually only verifies the leader engine
     * @see #isModuleReady(PmContext, PmModule)
     * @deprecated use {@link PmEngine#isDeployed(PmContext, PmModule)}
     * @return <code>true</code> if module referenced by context is deployed on group <code>false</code> otherwise.
     */
    @Deprecated
    boolean isDeployed(PmContext context, PmModule module);

    /**
     * @deprecated use {@link PmEngine#enableModule(PmContext, PmModule, boolean)}
     */
    @Deprecated
    void enableModule(PmContext context, PmModule module, boolean enableTrueDisableFalse);

    /**
     * @deprecated use {@link PmEngine#isModuleEnabled(PmContext, PmModule)}
     */
    @Deprecated
    boolean isModuleEnabled(PmContext context, PmModule module);
    
    /**
     * @deprecated use {@link #sendNotification(PmContext, int, Map)}
     */
    @Deprecated
    void sendNotification(PmContext context, int notificationType, String message);
    
    /**
     * Replaces the deprecated isSingleton; SINGLETON corresponds to isSingleton returning true.
     */
    Type getType ();
}
