package com.tibco.pvm.api;

import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmTaskClass;

import java.util.List;

/**
 * A task node whose behavior comes from its task class; it can hold child tasks and links.
 */
public interface PmTask extends PmControl {

    /**
     * Obtains the task class (taskcls) of this task. The class determines the task behavior and limitations. 
     * @return task class of this task.
     */
    PmTaskClass getTaskClass();

    /**
     * Sets the direct successor task of this task
     * @param to the successor task
     */
    void setDirectSuccessor(PmContext context, PmTask to);

    /**
     * Obtains the successor (to) task.
     * @return successor (to) task.
     */
    PmTask getDirectSuccessor(PmContext context);

    /**
     * Obtains the predecessor task.
     * @return the predecessor task.
     */
    PmTask getDirectPredecessor(PmContext context);

    /**
     * Returns the links connected to this task.
     * @return a list with the links from this task.
     */
    List<PmLink> getSuccessorLinks(PmContext context);

    /**
     * Returns the links coming into this task.
     * @return a list with the links going to this task
     */
    List<PmLink> getPredecessorLinks(PmContext context);

    /**
     * Create a new linkage task and add it to the process.
     * @param name linkage task name
     * @param taskClass specification of the task class (taskcls)
     * @return reference to the newly created task ready to be attached to 
     */
    PmTask createChildTask(PmContext context, PmObjectType objectType, String name, PmTaskClass taskClass);

    /**
     * Get a list of child tasks.
     * @param tag the tag which all children must have or -1 to ignore tag.
     * @return list of child tasks.
     */
    List<PmTask> getChildTasks(PmContext context, Short tag);

    /**
     * Create a child link
     * @param name link name
     * @param fromTask link fromTask
     * @param toTask link toTask
     * @param linkClass specification of the link class (linkcls)
     * @return reference to the newly created link
     */
    PmLink createChildLink(PmContext context, PmObjectType objectType, String name,PmTask fromTask,PmTask toTask,PmLinkClass linkClass);

    /**
     * Get a list of child links.
     * @param tag the tag which all children must have or -1 to ignore tag.
     * @return list of child links.
     */
    List<PmLink> getChildLinks(PmContext context, Short tag);
    
    /**
     * @return true if the task has one or more child tasks
     */
    boolean hasChildTasks(PmContext context);

    /** 
     * Get a list of child tasks on the given boundary.
     *
     * @param boundaryType the boundary type
     * @param tag the tag which all children must have or -1 to ignore tag.
     */
    List<PmTask> getBoundaryChildTasks(PmContext context, BoundaryType boundaryType, Short tag);
    
    /**
     * Reset the linkage task (remove status noted).
     */
    void reset(PmContext context);
    
    /**
     * INITIAL picks the children at the start boundary of the container, TERMINAL those at its end
     * boundary.
     */
    public enum BoundaryType {INITIAL,TERMINAL};

	
	/**
	 *  Makes task instantiable by bit-wise ORing the passed instantiation-flags 
	 *  with the existing instantiation flags of the task's taskclass.
	 */
	public void instantiate(PmContext context);
	
	/**
	 * Returns the definition-side task this one was instantiated from.
	 */
	public PmTask getPrototype(PmContext context);
	
	/**
	 *  Enables/disables basic support of running all child tasks/links in an
	 *  EngineExecutorProvider's Block.
	 */
	public void enableRunChildrenInBlock(PmContext context, boolean enable);
	
	/**
	 *  Determines whether basic support of running all child tasks/links in an
	 *  EngineExecutorProvider's Block is enabled. 
	 */
	public boolean runChildrenInBlock(PmContext context);
	
	/**
	 *  Schedules a task within an EngineExecutorProvider's Block.
	 */
	public void scheduleModelEventStartBlock(PmContext context, PmModelEvent evt);
	
	/**
	 * Tells whether work under this task needs an XA transaction.
	 */
	public boolean isXARequired(PmContext context);
	/**
	 * Sets the flag that isXARequired reads back.
	 */
	public void setXARequired(PmContext context, boolean isXARequired);
	
	
    /**
     * Create a new linkage task and add it to the process.
     * @deprecated use createChildTask(context,objectType,name,taskClass)
     */
    @Deprecated
    public PmTask createChildTask(PmContext context, PmObjectType objectType, String name);
    
    /**
     * Create a child link
     * @deprecated use createChildLink(context,objectType,name,fromTask,toTask,linkClass)
     */
    @Deprecated
    public PmLink createChildLink(PmContext context, PmObjectType objectType, String name,PmTask fromTask,PmTask toTask);
  }
