/*
 * Holds a compiled, read-only task of a process model and answers structural queries about it from
 * lists built once. compile() fills the child task list by scanning the owning process's tasks for
 * matching parent ids. It also sorts the process's links into child, successor and predecessor
 * lists. Boundary children and the combined link-plus-task control lists are derived from those
 * lists on first request and cached in volatile fields under the object lock. Creation and
 * modification methods throw instead of changing the model. Custom serialization writes the four
 * basic lists and rebuilds them on read, leaving the derived caches to be recomputed.
 */
package com.tibco.pvm.infra.support.compiled.impl;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmTaskClass;
import com.tibco.pvm.api.util.PmInstantiationType;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.impl.util.sysattr.IpmSysProps;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.infra.support.objdata.IpmTaskData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class IpmCompiledTaskImpl extends IpmCompiledControlAbstract implements IpmCompiledTask
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Filled by compile() or readObject() and null before either runs, so the getters that read them
   * return null or fail until then; each is wrapped as an unmodifiable list and handed to callers
   * directly.
   */
  private transient List<PmTask> childTasks;
  private transient List<PmLink> childLinks;
  private transient List<PmLink> predecessorLinks;
  private transient List<PmLink> successorLinks;
  
  /**
   * Derived from childTasks on first request; volatile so the double-checked locking below
   * publishes a fully built list, and transient so they are rebuilt after deserialization.
   */
  private transient volatile List<PmTask> initialBoundaryTasks;
  private transient volatile List<PmTask> finalBoundaryTasks;
  
  /**
   * Lazily built combinations of a link list with the direct neighbour task, cached the same way
   * as the boundary lists.
   */
  private transient volatile List<PmControl> successorControls;
  private transient volatile List<PmControl> predecessorControls;
  
  /**
   * Written as the last short of the serialized form and read back and discarded by readObject().
   */
  private static final short END_MARKER = -1;
  
  public IpmCompiledTaskImpl(PmContext context, IpmCompiledProcess process,
      IpmTaskData taskData, IpmCmpIdMapper taskIdMapper)
  {
    super(context, process, taskData, taskIdMapper);
  }

  public PmInstantiationType getInstantiationType()
  {
    return PmInstantiationType.INSTANCE;
  }

  @Override
  public void compile()
  {
    super.compile();
    
    // Boxing the primary id lets equals() match a boxed parent id; a null parent id never matches,
    // so such tasks are left out.
    IpmCompiledTask[] ptasks = m_process.getTasks();
    ArrayList<PmTask> taskList = new ArrayList<PmTask>();
    for (IpmCompiledTask t : ptasks)
    {
      if (Long.valueOf(getPrimaryId()).equals(t.getParentId()))
      {
        taskList.add(t);
      }
    }
    // Trimming drops spare capacity because the list is never added to once it is wrapped.
    taskList.trimToSize();
    childTasks = Collections.unmodifiableList(taskList);
    
    ArrayList<PmLink> clinkList = new ArrayList<PmLink>();
    ArrayList<PmLink> slinkList = new ArrayList<PmLink>();
    ArrayList<PmLink> plinkList = new ArrayList<PmLink>();
    
    IpmCompiledLink[] plinks = m_process.getLinks();
    for (IpmCompiledLink l : plinks)
    {
      // The branches are exclusive and tested in this order, so a link whose parent is this task
      // counts only as a child link even if it also starts or ends here, while a link from this
      // task to a task outside it lands in the successor list.
      if (Long.valueOf(getPrimaryId()).equals(l.getParentId()))
      {
        clinkList.add(l);
      }
      else if (Long.valueOf(getPrimaryId()).equals(l.getFromTaskId()))
      {
        slinkList.add(l);
      }
      else if (Long.valueOf(getPrimaryId()).equals(l.getToTaskId()))
      {
        plinkList.add(l);
      }
    }
    clinkList.trimToSize();
    plinkList.trimToSize();
    slinkList.trimToSize();
    
    childLinks = Collections.unmodifiableList(clinkList);
    predecessorLinks = Collections.unmodifiableList(plinkList);
    successorLinks = Collections.unmodifiableList(slinkList);
  }

  @Override
  public List<PmTask> getChildTasks(PmContext context, Short tag)
  {
    // A null tag returns the shared unmodifiable child list; any other tag builds a new modifiable
    // list of the children whose tag equals it, empty if none match.
    if (tag == null)
      return childTasks;
    
    List<PmTask> tasks = new ArrayList<PmTask>();
    
    for (PmTask t : childTasks)
    {
      if (tag.equals(t.getTag(context)))
        tasks.add(t);
    }
    return tasks;
  }

  public boolean hasChildTasks(PmContext context)
  {
    // 32768 is 0x8000, the same detail bit that getBoundaryChildTasks tests before computing
    // boundaries.
    return hasDetail(32768);
  }

  public List<PmLink> getChildLinks(PmContext context, Short tag)
  {
    // Same tag filtering as getChildTasks, applied to the child links.
    if (tag == null)
      return childLinks;
    
    List<PmLink> links = new ArrayList<PmLink>();
    
    for (PmLink l : childLinks)
    {
      if (tag.equals(l.getTag(context)))
        links.add(l);
    }
    return links;
  }

  public PmLink createChildLink(PmContext context, PmObjectType cls,
      String name, PmTask fromTask, PmTask toTask, PmLinkClass linkcls)
  {
    // Compiled tasks are read-only, so these creation methods throw the unmodifiable exception
    // instead of adding anything.
    throw getUnModifiableException();
  }

  public PmLink createChildLink(PmContext context, PmObjectType cls,
      String name, PmTask fromTask, PmTask toTask)
  {
    throw getUnModifiableException();
  }

  public PmTask createChildTask(PmContext context, PmObjectType cls,
      String name)
  {
    throw getUnModifiableException();
  }

  public PmTask createChildTask(PmContext context, PmObjectType cls,
      String name, PmTaskClass taskcls)
  {
    throw getUnModifiableException();
  }

  public PmTaskClass getTaskClass()
  {
    // The class code is read from the definition info of this control's id, so m_id must be an
    // IpmCtrlId or the cast fails.
    short classId = ((IpmCtrlId)m_id).getDefInfo().getClassId();
    return PmTaskClass.fromCode(classId);
  }

  public void setDirectSuccessor(PmContext context, PmTask successorTask)
  {
    throw getUnModifiableException();
  }
  
  public List<PmTask> getBoundaryChildTasks(PmContext context,
      PmTask.BoundaryType bdyType,
      Short tag)
  {
    if (bdyType == null)
      throw new NullPointerException("BoundaryType cannot be null");

    // no children, hence no boundary tasks
    if ((m_details & 0x8000) == 0)
      return Collections.emptyList();
    
    // INITIAL selects children with no predecessor controls; any other boundary type selects
    // children with no successor controls. Each result is computed once, with the context of the
    // first call, and then reused for every later context.
    if (bdyType == PmTask.BoundaryType.INITIAL)
    {
      return getPropertyAttributes(context);
    }
    else
    {
      return getFinalBoundaryTasks(context);
    }
  }
  
  public void reset(PmContext context) { }
  public void instantiate(PmContext context) { }

  @Override
  public int getNumInstances() { return 0; }

  @Override
  public int getInstanceNum() { return -1; }

  /**
   * Collects each child whose PmControl predecessors are null or empty, keeping childTasks order.
   */
  private List<PmTask> getPropertyAttributes(PmContext context)
  {
    if (initialBoundaryTasks == null)
    {
      // The unsynchronized read skips locking once the cache is set; the second check inside the
      // lock stops two threads from both building it.
      synchronized(this)
      {
        if (initialBoundaryTasks == null)
        {
          ArrayList<PmTask> initialBoundaries = new ArrayList<PmTask>();
          for (PmTask t : childTasks)
          {
            // For a child of this class the PmControl predecessors are its predecessor links plus
            // its direct predecessor task, so a child reached by either is not initial.
            List<PmControl> controls = t.getPredecessors(context, PmControl.class);
            if (controls == null || controls.isEmpty())
            {
              // a child without predecessors starts the block
              initialBoundaries.add(t);
            }
          }
          initialBoundaries.trimToSize();
          
          initialBoundaryTasks = Collections.unmodifiableList(initialBoundaries);
        }
      }
    }
    return initialBoundaryTasks;
  }

  /**
   * Mirror of the initial case: collects each child whose PmControl successors are null or empty,
   * cached with the same locking.
   */
  private List<PmTask> getFinalBoundaryTasks(PmContext context)
  {
    if (finalBoundaryTasks == null)
    {
      synchronized(this)
      {
        if (finalBoundaryTasks == null)
        {
          ArrayList<PmTask> finalBoundaries = new ArrayList<PmTask>();
          for (PmTask t : childTasks)
          {
            List<PmControl> controls = t.getSuccessors(context, PmControl.class);
            if (controls == null || controls.isEmpty())
            {
              // a child without successors ends the block
              finalBoundaries.add(t);
            }
          }
          finalBoundaries.trimToSize();
          
          finalBoundaryTasks = Collections.unmodifiableList(finalBoundaries);
        }
      }
    }
    return finalBoundaryTasks;
  }

  @Override
  public PmTask getDirectSuccessor(PmContext context)
  {
    return m_toTask;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends PmControl> List<T> getSuccessors(PmContext context,
      Class<T> cls)
  {
    if (cls == null)
      throw new NullPointerException("Argument controlClass cannot be null");

    List<T> controls;
    // The class is matched by identity, not assignability, so only PmLink, PmControl and PmTask
    // are accepted; passing IpmCompiledTask.class, for example, falls through to the
    // IllegalArgumentException.
    if (cls == PmLink.class)
    {
      controls = (List<T>)successorLinks;
    }
    else if (cls == PmControl.class)
    {
      // Links come first, then the direct successor task if there is one.
      controls = (List<T>)buildTaskLists();
    }
    else if (cls == PmTask.class)
    {
      controls = (List<T>)m_toTaskList;
    }
    else
    {
      throw new IllegalArgumentException("Invalid controlClass: " + cls);
    }
    return controls;
  }

  public List<PmLink> getSuccessorLinks(PmContext context)
  {
    return successorLinks;
  }

  public List<PmLink> getPredecessorLinks(PmContext context)
  {
    return predecessorLinks;
  }

  private List<PmControl> buildTaskLists()
  {
    if (successorControls == null)
    {
      synchronized(this)
      {
        if (successorControls == null)
        {
          // Capacity is the link count plus one slot for the optional direct successor.
          List<PmControl> controls = new ArrayList<PmControl>(successorLinks.size() + 1);
          // The list is filled before it is assigned to the volatile field, and it is not wrapped
          // as unmodifiable.
          controls.addAll(successorLinks);
      
          if (m_toTask != null)
            controls.add(m_toTask);
          successorControls = controls;
        }
      }
    }
    
    return successorControls;
  }

  @Override
  public PmTask getDirectPredecessor(PmContext context)
  {
    return m_fromTask;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends PmControl> List<T> getPredecessors(PmContext context,
      Class<T> cls)
  {
    if (cls == null)
      throw new NullPointerException("Argument controlClass cannot be null");
    
    List<T> controls;
    // Same identity dispatch as getSuccessors, using the predecessor links, the combined
    // predecessor controls and m_fromTaskList.
    if (cls == PmLink.class)
    {
      controls = (List<T>)predecessorLinks;
    }
    else if (cls == PmControl.class)
    {
      controls = (List<T>)getPredecessorControls();
    }
    else if (cls == PmTask.class)
    {
      controls = (List<T>)m_fromTaskList;
    }
    else
    {
      throw new IllegalArgumentException("Invalid controlClass: " + cls);
    }
    return controls;
  }

  private List<PmControl> getPredecessorControls()
  {
    if (predecessorControls == null)
    {
      synchronized(this)
      {
        if (predecessorControls == null)
        {
          // Predecessor links first, then the direct predecessor task if set; like the successor
          // list, it is cached without an unmodifiable wrapper.
          List<PmControl> controls = new ArrayList<PmControl>(predecessorLinks.size() + 1);
          controls.addAll(predecessorLinks);
          
          if (m_fromTask != null)
            controls.add(m_fromTask);
          predecessorControls = controls;
        }
      }
    }
    return predecessorControls;
  }

  @Override
  public PmTask getPrototype(PmContext context)
  {
    return this;
  }

  public void enableRunChildrenInBlock(PmContext context, boolean flag)
  {
    throw getUnModifiableException();
  }

  public boolean runChildrenInBlock(PmContext context)
  {
    return false;
  }


  public void scheduleModelEventStartBlock(PmContext context,
      PmModelEvent modelEvent)
  {
    // Starting a block is not supported here; the call always throws PmModelException with code
    // 102301.
    throw new PmModelException(102301, null, null, this);
  }

  public boolean isXARequired(PmContext context)
  {
    // Example: with 0x400 set and 0x800 clear the result is false; with both set it is true; with
    // 0x400 clear, the object type's requiresXA() decides whatever 0x800 holds.
    if ((m_details & 0x400) > 0)
    {
      // an explicit XA setting takes precedence over the object type's default
      if((m_details & 0x800) > 0)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      return getObjectType(context).requiresXA();
    }
  }

  public void setXARequired(PmContext context, boolean required)
  {
  }
  
  @Override
  protected Map<String, IpmProperty> getProperties()
  {
    // Task properties come from the static TASK entry of the system properties, not from this
    // object's data.
    return IpmSysProps.TASK.getProperties();
  }
  
  
  //
  // Serialization
  //
  private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
  {
    // Layout: a short count followed by that many objects for child tasks, child links, a zero
    // short, successor links and predecessor links, then END_MARKER; readObject() must consume
    // exactly this sequence. The boundary and control caches are not written and are rebuilt on
    // demand.
    out.writeShort(childTasks.size());
    for (PmTask t : childTasks)
    {
      out.writeObject(t);
    }
    
    out.writeShort(childLinks.size());
    for (PmLink l : childLinks)
    {
      out.writeObject(l);
    }
    
    // unused placeholder
    out.writeShort(0);
    
    out.writeShort(successorLinks.size());
    for (PmLink l : successorLinks)
    {
      out.writeObject(l);
    }
    
    out.writeShort(predecessorLinks.size());
    for (PmLink l : predecessorLinks)
    {
      out.writeObject(l);
    }
    
    out.writeShort(END_MARKER);
  }
  
  @SuppressWarnings("unchecked")
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    //
    // deserialize child tasks
    //
    int num = in.readShort();
    // Each list is presized to its count and wrapped as unmodifiable, the same form compile()
    // produces.
    List<PmTask> tasks = new ArrayList<PmTask>(num);
    for (int i = 0; i < num; i++)
      tasks.add((PmTask)in.readObject());
    childTasks = Collections.unmodifiableList(tasks);

    //
    // child links
    //
    num = in.readShort();
    List<PmLink> links = new ArrayList<PmLink>(num);
    for (int i = 0; i < num; i++)
      links.add((PmLink)in.readObject());
    childLinks = Collections.unmodifiableList(links);

    // unused placeholder
    in.readShort();

    //
    // successor links
    //
    num = in.readShort();
    links = new ArrayList<PmLink>(num);
    for (int i = 0; i < num; i++)
      links.add((PmLink)in.readObject());
    successorLinks = Collections.unmodifiableList(links);

    //
    // predecessor links
    //
    num = in.readShort();
    links = new ArrayList<PmLink>(num);
    for (int i = 0; i < num; i++)
      links.add((PmLink)in.readObject());
    predecessorLinks = Collections.unmodifiableList(links);

    // end marker
    in.readShort();
  }
}
