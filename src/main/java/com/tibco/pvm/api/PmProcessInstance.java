package com.tibco.pvm.api;

import com.tibco.pvm.api.exceptions.PmLifeCycleException;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.api.util.PmProcessInfo;

import java.util.Date;
import java.util.List;

/**
 * Represents a process instance.
 */
public interface PmProcessInstance extends PmProcess, PmLifeCycle {
    /**
     * LIFECYCLE_STATUS resolves to "__LifeCycleStatus".
     */
    public static interface SysAttr extends PmProcess.SysAttr {
        public static final String LIFECYCLE_STATUS = PmProcessInstance.SYS_ATTR_PREFIX + "LifeCycleStatus";
    }

    /**
     * Access the current override priority of the process within the execution system.
     * A override of MEDIAN is equivalent to no override.
     *
     * A process instance can have an override priority.
     * The default is LOW.
     */
    PmPriority getOverridePriority(PmContext context);

    /**
     * Set the current override priority of the process within the execution system.
     * Setting this priority as MEDIAN is equivalent to resetting to no override.
     */
    void setOverridePriority(PmContext context, PmPriority priority);

    /**
     * Access the current override priority of the process within the execution system
     * This is a convenience function - delegates to getOverridePriority()
     * Values are as follows and have the meaning indicated below:
     *   -2 -> PmPriority.LOW
     *   -1 -> PmPriority.BELOW_MEDIAN
     *    0 -> PmPriority.MEDIAN
     *    1 -> PmPriority.ABOVE_MEDIAN
     *    2 -> PmPriority.HIGH
     */
    Integer getOverridePriorityInt(PmContext context);

    /**
    * Set the current override priority of the process within the execution system;
    * Values are as follows and have the meaning indicated below:
    *   -2 -> PmPriority.LOW
    *   -1 -> PmPriority.BELOW_MEDIAN
    *    0 -> PmPriority.MEDIAN
    *    1 -> PmPriority.ABOVE_MEDIAN
    *    2 -> PmPriority.HIGH
     * 
     * A process instance can have an override priority.
     * The default is LOW.
     *  
     *  NOTE: The int values for priority in calls to this function is deprecated, it is better to use PmPriority.
     */
    void setOverridePriorityInt(PmContext context, Integer priority);

    /**
     * Gets the process definition of this process instance.
     */
    PmProcessDefinition getDefinition(PmContext context);

    <T extends PmControl> List<T> getControlsByState(PmContext context, Class<T> typeFilter, Short... states);

    /**
     * Returns a list of all active instances created for the specified model objects (control) belonging to this process instance
     * 
     * @return all active instances created for the specified model objects (control)
     */
    <T extends PmControl> List<T> getAllInstancesOfDefinitionControl(PmContext context, T control);

    /**
     * Creates a process instance that shares the PMID namespace with its parent. In this way, the subprocess
     * instance has all of its modelObjects as prototype of model objects of the parent.
     */
    PmProcessInstance createInlineSubProcess(PmContext context, PmProcessDefinition definition, String name, PmTask spawner, boolean autoStart);

    /**
     * INLINE subprocesses share the parent's PMID namespace, as createInlineSubProcess describes;
     * INDEPENDENT ones do not.
     */
    public static enum SubProcessType {
        INLINE,
        INDEPENDENT
    }

    /**
     * execMode decides whether the subprocess is persistent or in-memory; with autoStart false the
     * caller must start it.
     */
    PmProcessInstance createSubProcess(PmContext context, PmExecMode execMode, PmProcessDefinition definition, String name, PmTask spawner, boolean autoStart);

    /**
     * The task in the parent process that spawned this instance.
     */
    PmTask getSpawner(PmContext context);

    /**
     * Lists only subprocesses of the given kind, inline or independent.
     */
    List<PmProcessInstance> getSubProcesses(PmContext context, SubProcessType subProcessType);

    /**
     * Summary information on subprocesses of one execution mode, avoiding a load of each instance.
     */
    List<PmProcessInfo> getInfoOnSubProcesses(PmContext context, PmExecMode execMode);

    /**
     * Used to decide whether the parent may complete, by checking every subprocess of the given
     * mode.
     */
    boolean allSubProcessesInFinalStatus(PmContext context, PmExecMode execMode);

    /**
     * Applies the life-cycle action to the named subprocess controls; may throw
     * PmLifeCycleException, for example when the action is not allowed in the current state.
     */
    void scheduleSubProcessLifeCycleAction(PmContext context, Action action, Object userState, String... subControlNames) throws PmLifeCycleException;

    /**
     * Schedules a model event on the single named subprocess control at the given priority.
     */
    void scheduleSubProcessModelEvent(PmContext context, int eventType, Object userdata, PmPriority priority, String subControlName);

    /**
     * Gives the process that created this one, as opposed to getSpawner, which gives the task.
     */
    PmProcessInstance getParentProcess(PmContext context);

    /**
     * Drops queued events for contextTask within the given scope.
     */
    void clearPendingEvents(PmContext context, PmTask contextTask, Integer scope);

    /**
     * tokenScopePmid identifies the scope that the token data is bound to.
     */
    void setTokenData(PmContext context, PmToken tokenData, Integer tokenScopePmid);

    /**
     * Returns an existing tokenized task under candidateParent, or creates one from the virtual
     * template; replaces createTokenizedTask.
     */
    PmTask findOrCreateTokenizedTask(PmContext context, PmTask candidateParent, PmTask virtualTmpTask);

    /**
     * True for subprocesses created inline, which share the parent's id namespace.
     */
    boolean isInline(PmContext context);

    /**
     * Looks up a task of this instance by its primary id.
     */
    PmTask getTask(PmContext context, long pmid);

	/**
	 * Associates a resource with this instance.
	 */
	void setDependentResource(PmContext context, PmResource res);
	PmResource getDependentResource(PmContext context);
    
    /**
     * Truncates the process as a candidate for garbage collection but does not remove it. 
     * This function is provided to truncate subprocesses before removing them.
     */
    boolean truncate(PmContext context);
    
    /**
     * Tells whether truncate has already been applied to this instance.
     */
    boolean isTruncated(PmContext context);    
    /**
     * Tells whether the instance is currently paged out of memory.
     */
    boolean isPagedOut();
    /**
     * Tells whether the instance has pending work.
     */
    boolean hasWork();
    /**
     * Time this instance last did work.
     */
    Date lastWorkedOn(PmContext context);
    
    /**
     * Puts the instance back on the execution schedule.
     */
    void reschedule(PmContext context);
    
    /**
     * Pauses execution at the given task; getPausedTaskParent reports where the pause happened.
     */
    public void pause(PmContext context, PmTask task);
    /**
     * Reverses pause so execution can continue.
     */
    public void unpause(PmContext context);
    
    /**
     * Returns the parent of the task that was paused.
     */
    public PmTask getPausedTaskParent(PmContext context);
	
    /**
     * @deprecated Use instead {@link #createInlineSubProcess(PmContext, PmProcessDefinition, String, PmTask, boolean)}
     */
    @Deprecated
    PmProcessInstance createInlineSubProcess(PmContext context, PmProcessDefinition definition, String name, PmTask spawner);

    /**
     * @deprecated Use instead {@link #createSubProcess(PmContext, PmExecMode, PmProcessDefinition, String, PmTask, boolean)}
     */
    @Deprecated
    PmProcessInstance createSubProcess(PmContext context, PmExecMode execMode, PmModule module, PmProcessDefinition definition, String name, PmTask spawner);

    /**
     * @deprecated Use instead {@link #createSubProcess(PmContext, PmExecMode, PmProcessDefinition, String, PmTask, boolean)}
     */
    @Deprecated
    PmProcessInstance createSubProcess(PmContext context, PmExecMode execMode, PmProcessDefinition definition, String name);

    /**
     * @deprecated Use instead {@link #createSubProcess(PmContext, PmExecMode, PmProcessDefinition, String, PmTask, boolean)}
     */
    @Deprecated
    PmProcessInstance createSubProcess(PmContext context, PmExecMode execMode, PmProcessDefinition definition, String name, boolean autoStart);

    /**
     * @deprecated Use instead {@link #createSubProcess(PmContext, PmExecMode, PmProcessDefinition, String, PmTask, boolean)}
     */
    @Deprecated
    PmProcessInstance createSubProcess(PmContext context, PmExecMode execMode, PmModule module, PmProcessDefinition definition, String name, boolean autoStart);

    /**
     * @deprecated Use {@link #getInfoOnSubProcesses(PmContext, PmExecMode)} instead.
     */
    @Deprecated
    List<PmProcessInstance> getSubProcesses(PmContext context);

    /**
     * @deprecated Use {@link #findOrCreateTokenizedTask(PmContext, PmTask, PmTask)} instead
     */
    @Deprecated
    public PmTask createTokenizedTask(PmContext context, PmTask candidateParent, PmTask virtualTmpTask);
    
    /**
     * The default does nothing; implementations may record activity against an in-memory instance.
     */
    default void logActivityMemoryInstance(String name, String id) throws Exception{}    
    /**
     * The default returns null, meaning no CSV data is available.
     */
    default String getCsvActivityMemoryInstance(){ return null; }

}
