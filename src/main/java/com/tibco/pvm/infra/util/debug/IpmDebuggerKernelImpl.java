/*
 * Turns process-engine events into debugger stop points and monitor notifications. Two inner
 * monitors are registered with event directors looked up as beans. Each entry or return event goes
 * through handleEntry or handleReturn. These first notify monitor callbacks when the request
 * manager matches the event, then match breakpoints. If a stop-point callback asks to stop, they
 * park the event thread on a lock in block. Debugger calls such as run, step and stopDebugging
 * free those threads through unblock, using the stopPointsByInstance map that both kinds of thread
 * share. initKernel must run first, since getContext and the logger are set only there.
 */
package com.tibco.pvm.infra.util.debug;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmEvent;
import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.event.util.PmStackTrace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.event.IpmEventMonitor;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.api.util.director.IpmEventDirector;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.infra.util.debug.breakpoint.IpmBreakpointManager;
import com.tibco.pvm.infra.util.debug.breakpoint.IpmBreakpointManagerImpl;
import com.tibco.pvm.util.debug.PmDebuggerKernel;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpoint;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpointFactory;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpointManager;
import com.tibco.pvm.util.debug.breakpoint.PmStopPoint;
import com.tibco.pvm.util.debug.breakpoint.PmStopPointCallback;
import com.tibco.pvm.util.debug.monitor.PmMonitorRequestCallback;
import com.tibco.pvm.util.debug.monitor.PmMonitorRequestManager;
import com.tibco.pvm.util.debug.util.PmBreakWhen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class IpmDebuggerKernelImpl
  implements PmDebuggerKernel
{
  
  /**
   * Set only by initKernel, from the context's system context; every catch block in the kernel
   * logs through it.
   */
  private Logger logger;  
  
  /**
   * One shared constant, so the object pause passes to addBreakpoint is the same object
   * removePermanentBreakpoint passes to removeBreakpoint.
   */
  private static final PmBreakpoint PERMANENT_BREAKPOINT = 
    PmBreakpointFactory.createBreakpoint(null, 
                                         null,
                                         null, null,
                                         PmBreakpoint.StopType.PERMANENT, 
                                         true);

  
  /**
   * Synchronized because event threads add entries in block while debugger threads remove entries
   * in unblock. Iterating values() still needs external locking; unblock(null) takes it.
   */
  private final Map<PmProcessInstance, IpmStopPointImpl> stopPointsByInstance = 
    Collections.synchronizedMap(new HashMap<PmProcessInstance, IpmStopPointImpl>());
  /**
   * Instances the debugger follows; when empty, isInTargetedInstance accepts every work unit. Only
   * model events are filtered by it, while lifecycle events bypass it.
   */
  private final List<PmProcessInstance> targetedInstances = new ArrayList<PmProcessInstance>();
  
  /**
   * Kept apart from the lifecycle list so each event kind is offered only to its own callbacks;
   * this list object itself is handed to a stop point as its stopping callbacks when one of them
   * asks to block.
   */
  private final List<PmStopPointCallback<PmModelEvent>> modelStopPointCallbacks =
    new ArrayList<PmStopPointCallback<PmModelEvent>>();
  
  private final List<PmStopPointCallback<PmLifeCycleEvent>> lifeCycleStopPointCallbacks =
    new ArrayList<PmStopPointCallback<PmLifeCycleEvent>>();
  
  /**
   * Notified before breakpoints are matched, so these monitors see a model event even when its
   * thread then blocks.
   */
  private final List<PmMonitorRequestCallback<PmModelEvent>> modelMonitorCallbacks =
    new ArrayList<PmMonitorRequestCallback<PmModelEvent>>();
  
  private final List<PmMonitorRequestCallback<PmLifeCycleEvent>> lifeCycleMonitorCallbacks =
    new ArrayList<PmMonitorRequestCallback<PmLifeCycleEvent>>();  
  
  private final IpmBreakpointManager breakpointManager = 
    new IpmBreakpointManagerImpl();
  
  private final IpmMonitorRequestManager monitorRequestManager = 
    new IpmMonitorRequestManagerImpl(); 
  
  /**
   * Passed to every breakpoint match as its first-match flag.
   */
  private boolean firstMatchMode = true;
  
  /**
   * Chooses which event directors the attach and detach methods touch; null selects all of them.
   */
  private PmExecMode execMode;
  
  private PmContext context;
  
  /**
   * Returns a snapshot of the instances currently blocked, so later stops or releases do not
   * change the returned list.
   */
  public List<PmProcessInstance> getStoppedProcesses()
  {
    return new ArrayList<PmProcessInstance>(this.stopPointsByInstance.keySet());
  }

  public IpmDebuggerKernelImpl()
  {
  }
  
  /**
   * Must run before stream attachment, step or event handling, because getContext throws until it
   * has. A null execMode is accepted and later means every director.
   */
  public void initKernel(PmContext context, PmExecMode execMode)
  {
    if(context==null)
      throw new NullPointerException("context may not be null");
    
    this.logger = context.getSysContext().getLogger();
    this.context = context;
    this.execMode = execMode;
  }
  
  public boolean getFirstMatchMode()
  {
    return firstMatchMode;
  }
  
  public void setFirstMatchMode(boolean setting)
  {
    this.firstMatchMode = setting;
  }
  
  public PmContext getContext()
  {
    // Read once into a local so the null check and the return see the same value.
    PmContext localContext = this.context;
    if(localContext==null)
    {
      throw new IllegalStateException("Kernel has not been initialized");
    }
    return localContext;
  }
  
  public PmExecMode getExecMode()
  {
    return execMode;
  }
  
  public PmBreakpointManager getBreakpointManager()
  {
    return breakpointManager;
  }
  
  public PmMonitorRequestManager getMonitorRequestManager()
  {
    return monitorRequestManager;
  }
  
  private PmProcessInstance getProcessInstance(PmWorkUnit workUnit)
  {
    // Resolves the work unit's process with the kernel context and casts it to a process instance;
    // a null work unit gives null, which makes block return without waiting.
    return workUnit!=null ? (PmProcessInstance)workUnit.getProcess(getContext()) : null;
  }
  
  public void pause(PmProcessInstance instance)
  {
    // The permanent breakpoint stays registered until resumeDebugging removes it.
    breakpointManager.addBreakpoint(PERMANENT_BREAKPOINT);
  }
  
  public List<PmStopPoint> getStopPoints()
  {
    return new ArrayList<PmStopPoint>(stopPointsByInstance.values());
  }

  /**
   * Adds a one-run breakpoint scoped to the instance's id, or a null id when instance is null,
   * then releases like run. Example: step(p) with p stopped adds the breakpoint and frees p, so
   * its next matching event can stop it again. step(p) with p not stopped adds the breakpoint but
   * frees nothing, and step(null) frees every stopped instance.
   */
  public void step(PmProcessInstance instance)
  {
    PmWuId id = instance==null ? null : instance.getId();
    PmBreakpoint step = PmBreakpointFactory.createBreakpoint(id, null, null, null,
                                                             PmBreakpoint.StopType.ONE_RUN, 
                                                             false);

    breakpointManager.addBreakpoint(step);

    IpmStopPointImpl stopPoint = instance==null ? null : stopPointsByInstance.get(instance);
    if(instance!=null && stopPoint==null)
      return;
    unblock(stopPoint);
  }

  /**
   * Passing null resumes every stopped instance; passing an instance that is not stopped does
   * nothing.
   */
  public void run(PmProcessInstance instance)
  {
    IpmStopPointImpl stopPoint = instance==null ? null : stopPointsByInstance.get(instance);
    if(instance!=null && stopPoint==null)
      return;
    unblock(stopPoint);
  }

  private void removePermanentBreakpoint()
  {
    breakpointManager.removeBreakpoint(PERMANENT_BREAKPOINT);
  }
  
  /**
   * Detaches both streams before freeing all blocked threads, so these directors no longer deliver
   * new events that could create fresh stop points.
   */
  public void stopDebugging()
  {
    detachFromModelStream(getContext(), execMode);
    detachFromLifeCycleStream(getContext(), execMode);
    unblock(null);
  }
  
  /**
   * Drops the permanent breakpoint first, so a paused kernel does not stop again as soon as it
   * reattaches, then attaches both streams for the current exec mode.
   */
  public void resumeDebugging()
  {
    removePermanentBreakpoint();
    attachToModelStream(getContext(), execMode);
    attachToLifeCycleStream(getContext(), execMode);
  }
  
  /**
   * Runs on the event thread and does not return until another thread releases the lock. Any
   * one-run breakpoints from step are dropped as soon as a stop point reaches this method.
   */
  protected void block(IpmStopPointImpl stopPoint)
  {
    try
    {
      breakpointManager.removeOneRunBreakpoints();
      
      PmProcessInstance process = getProcessInstance(stopPoint.getWorkUnit());
      if(process!=null)
      {
        IpmSimpleLock lock = new IpmSimpleLock();
        // The lock is attached before the stop point is published in the map. unblock removes an
        // entry and releases only when a lock is present, so publishing first could let a debugger
        // thread remove it lock-less and leave this thread waiting.
        stopPoint.setLock(lock);
        // Keyed by process instance, so a later stop in the same instance replaces the earlier
        // entry.
        stopPointsByInstance.put(process, stopPoint);
        lock.block();
      }
    }
    catch (Throwable e)
    {
      // Any failure, including one while waiting, is logged and the event thread carries on; the
      // caller's finally block then calls unblock for this stop point.
      this.logger.warn("Blocking at Debug Kernel StopPoint", e);
    }
  }
  
  private static void releaseStoppingCallbacks(IpmStopPointImpl stopPoint)
  {
    // The stopping list is the kernel's callback list of the event kind that asked to block; each
    // of its callbacks is told the stop point is being released, and a null list means nothing is
    // notified.
    List callbacks = stopPoint.getStoppingCallbacks();
    if(callbacks!=null)
    {
      for(Iterator iterator = callbacks.iterator();iterator.hasNext();)
      {
        PmStopPointCallback callback = (PmStopPointCallback)iterator.next();
        callback.onStopPointRelease(stopPoint);
      }
    }    
  }
  
  /**
   * Frees blocked event threads: null frees every stopped instance, otherwise only the given stop
   * point. Release callbacks run before the lock is released, so they see the stop point while its
   * thread still waits. Errors are logged, not thrown.
   */
  protected void unblock(IpmStopPointImpl stopPoint)
  {
    try
    { 
      //if stopPoint is null then release all blocks
      if(stopPoint==null)
      {
        Collection stopPoints;
        // Iterating values() of a synchronized map needs the map's lock. Copying and clearing
        // under it, then notifying and releasing outside it, keeps event threads calling put from
        // waiting on slow callbacks.
        synchronized(stopPointsByInstance)
        {
          stopPoints = new ArrayList(stopPointsByInstance.values());
          // Entries added by other threads after this copy stay in the map with their locks.
          stopPointsByInstance.clear();
        }
        for(Iterator iterator = stopPoints.iterator();iterator.hasNext();)
        {
          IpmStopPointImpl stop = (IpmStopPointImpl)iterator.next();
          if(stop.getLock() != null)
          {
            releaseStoppingCallbacks(stop);
            stop.getLock().release();
          }
        }
        
        return;
      }
      else
      {
        // Removes by value, because the key is the process instance, which the caller may not
        // hold. Only the caller that removes it releases it.
        if(stopPointsByInstance.values().remove(stopPoint) && stopPoint.getLock() != null)
        {
          releaseStoppingCallbacks(stopPoint);
          stopPoint.getLock().release();
        }
      }
    }
    catch (Throwable e)
    {
      this.logger.warn("Unblocking Debugger Kernel: ", e);
    }
  }
  
  private <EVT extends PmObjectEvent> void notifyMonitorEntry(PmWorkUnit workunit,
                                                              EVT event,
                                                              PmStackTrace trace,
                                                              List<PmMonitorRequestCallback<EVT>> monitors)
  {

    // Offers the event to the monitors only when the request manager matches the work unit id and
    // event; workunit must not be null here.
    PmWuId wuId = workunit.getId();

    if (monitorRequestManager.matchEvent(wuId, event))
    {
      for (PmMonitorRequestCallback monitor : monitors)
      {
        monitor.monitorEventEntry(workunit, event, trace);
      }
    }
  }
  
  private <EVT extends PmObjectEvent> void notifyMonitorReturn(PmWorkUnit workunit,
                                                              EVT event, PmStackTrace trace, Object status,
                                                              List<PmMonitorRequestCallback<EVT>> monitors)
  {

    PmWuId wuId = workunit.getId();

    if (monitorRequestManager.matchEvent(wuId, event))
    {
      for (PmMonitorRequestCallback monitor : monitors)
      {
        monitor.monitorEventReturn(workunit, event, trace, status);
      }
    }
  }  

  /**
   * Lifecycle events skip the targeted-instance filter, while model events continue only for
   * targeted work units. In both branches monitors are notified first. Then, only when breakpoints
   * exist, they are matched for ENTRY, and a stop point with null status goes to that event kind's
   * stop-point callbacks, which may block this thread.
   */
  private <EVT extends PmObjectEvent> void handleEntry(PmWorkUnit workunit,
                                                       EVT event, PmStackTrace trace)
  {
    if(event.getEventType() == PmObjectEvent.Type.LIFECYCLE)
    { 
      if(!this.lifeCycleMonitorCallbacks.isEmpty())
      {
        notifyMonitorEntry(workunit, (PmLifeCycleEvent)event, trace, this.lifeCycleMonitorCallbacks);
      }
      
      // Skips breakpoint matching entirely when none are set.
      if(this.breakpointManager.getBreakpointCount() > 0)
      {
        List candidates = breakpointManager.matchEvent(this.context, 
          workunit, event, PmBreakWhen.ENTRY, this.firstMatchMode);
        
        if(!candidates.isEmpty())
        {
          IpmStopPointImpl stopPoint = new IpmStopPointImpl(candidates, workunit, event, trace,
                                    PmBreakWhen.ENTRY, null);
          handleBreakpointsEntry(stopPoint, this.lifeCycleStopPointCallbacks);
        }
      }
    }
    else if(isInTargetedInstance(workunit))
    {
      if(!this.modelMonitorCallbacks.isEmpty())
      {
        notifyMonitorEntry(workunit, (PmModelEvent)event, trace, this.modelMonitorCallbacks);
      }
      
      if(this.breakpointManager.getBreakpointCount() > 0)
      {
        List candidates = breakpointManager.matchEvent(this.context, 
          workunit, event, PmBreakWhen.ENTRY, this.firstMatchMode);
        
        if(!candidates.isEmpty())
        {
          IpmStopPointImpl stopPoint = new IpmStopPointImpl(candidates, workunit, event, trace,
                                    PmBreakWhen.ENTRY, null);
          handleBreakpointsEntry(stopPoint, this.modelStopPointCallbacks);
        }
      }
    }
  }
  
  /**
   * Mirrors handleEntry for the return side: breakpoints are matched for RETURN and the stop point
   * carries the returned status.
   */
  private <EVT extends PmObjectEvent> void handleReturn(PmWorkUnit workunit,
                                                        EVT event,
                                                        PmStackTrace trace,
                                                        Object status)
  {
    if(event.getEventType() == PmObjectEvent.Type.LIFECYCLE)
    {
      if(!lifeCycleMonitorCallbacks.isEmpty())
      {
        notifyMonitorReturn(workunit, (PmLifeCycleEvent)event, trace, status, lifeCycleMonitorCallbacks);
      }
      
      if(breakpointManager.getBreakpointCount()>0)
      {
        List candidates = breakpointManager.matchEvent(context, workunit, event, PmBreakWhen.RETURN, firstMatchMode);
        if(!candidates.isEmpty())
        {
          IpmStopPointImpl stopPoint = new IpmStopPointImpl(candidates, workunit, event, trace, PmBreakWhen.RETURN, status);
          handleBreakpointsReturn(stopPoint, lifeCycleStopPointCallbacks);
        }
      }
    }
    else if(isInTargetedInstance(workunit))
    {
      if(!modelMonitorCallbacks.isEmpty())
      {
        notifyMonitorReturn(workunit, (PmModelEvent)event, trace, status, modelMonitorCallbacks);
      }
      
      if(breakpointManager.getBreakpointCount()>0)
      {
        List candidates = breakpointManager.matchEvent(context, workunit, event, PmBreakWhen.RETURN, firstMatchMode);
        if(!candidates.isEmpty())
        {
          IpmStopPointImpl stopPoint = new IpmStopPointImpl(candidates, workunit, event, trace, PmBreakWhen.RETURN, status);
          handleBreakpointsReturn(stopPoint, modelStopPointCallbacks);
        }
      }
    }      
  }
    
  /**
   * Every callback is asked, even after one has asked to block; the first blocking answer records
   * the whole list as stopping callbacks. Example: callback A answers false and B answers true, so
   * the thread blocks. When run frees it, unblock notifies A and B and removes the entry, and the
   * finally call then finds nothing to remove.
   */
  private <EVT extends PmObjectEvent> void handleBreakpointsEntry(IpmStopPointImpl stopPoint, List<PmStopPointCallback<EVT>> stopPointCallbacks)
    {
      try
      {
        //notice blockMe that enables us to identify if any of the callbacks
        //requires the calling process to stop
        boolean blockMe = false; 

        for (Iterator iterator = stopPointCallbacks.iterator(); iterator.hasNext();)
        {
          PmStopPointCallback callback = (PmStopPointCallback)iterator.next();
          boolean callbackBlocking = callback.onStopPointEntry(stopPoint);

          if(callbackBlocking && !blockMe)
          {
            stopPoint.setStoppingCallbacks((List)stopPointCallbacks);
            blockMe = true;
          }
        }

        if(blockMe)
        {
          block(stopPoint);
        }
      }
      finally
      {
        // Always runs, so a callback that throws or a block that fails does not leave the stop
        // point in the map. If the stop point was already freed, remove returns false and nothing
        // is released twice.
        unblock(stopPoint);
      }
    }
  
  /**
   * Same flow as handleBreakpointsEntry, but asks callbacks through onStopPointReturn.
   */
  protected <EVT extends PmObjectEvent> void handleBreakpointsReturn(IpmStopPointImpl stopPoint, List<PmStopPointCallback<EVT>> stopPointCallbacks)
  {
    try
    {
      //notice blockMe that enables us to identify if any of the callbacks
      //requires the calling process to stop
      boolean blockMe = false;   

      for (Iterator iterator = stopPointCallbacks.iterator(); iterator.hasNext();)
      {       
        PmStopPointCallback callback = (PmStopPointCallback)iterator.next();
        boolean callbackBlocking = callback.onStopPointReturn(stopPoint);

        if(callbackBlocking && !blockMe)
        {
          stopPoint.setStoppingCallbacks((List)stopPointCallbacks);
          blockMe = true;
        }
      }

      if(blockMe)
      {
        block(stopPoint);
      }
    }
    finally
    {
      unblock(stopPoint);
    }
  }
  
  private static <T extends PmObjectEvent> void addCallback(List<PmStopPointCallback<T>> list, PmStopPointCallback<T> callback)
  {
    // contains compares with equals, so adding an equal callback twice keeps one entry.
    if(!list.contains(callback))
      list.add(callback);
  }
  
  /**
   * Files the callback by event class, checking model events before lifecycle events; a class that
   * is neither is ignored.
   */
  public <T extends PmObjectEvent> void addStopPointCallback(Class<T> eventClass,
                                                             PmStopPointCallback<T> callback)
  {
    if(PmModelEvent.class.isAssignableFrom(eventClass))
    {
      addCallback(this.modelStopPointCallbacks, (PmStopPointCallback<PmModelEvent>) callback);
    }
    else if(PmLifeCycleEvent.class.isAssignableFrom(eventClass))
    {
      addCallback(this.lifeCycleStopPointCallbacks, (PmStopPointCallback<PmLifeCycleEvent>) callback);
    }
  }

  public <T extends PmObjectEvent> void removeStopPointCallback(Class<T> eventClass,
                                                                PmStopPointCallback<T> callback)
  {
    if(PmModelEvent.class.isAssignableFrom(eventClass))
    {
      this.modelStopPointCallbacks.remove(callback);
    }
    else if(PmLifeCycleEvent.class.isAssignableFrom(eventClass))
    {
      this.lifeCycleStopPointCallbacks.remove(callback);
    }
  }  
  
  /**
   * Returns a read-only view of the live list, so later adds and removes show through it; a class
   * that is neither model nor lifecycle gives null.
   */
  public <EVT extends PmObjectEvent> List<PmStopPointCallback<EVT>> getStopPointCallbacks(Class<EVT> eventClass)
  {
    List callbacks = null;
    
    if(PmModelEvent.class.isAssignableFrom(eventClass))
    {
      callbacks = this.modelStopPointCallbacks;
    }
    else if(PmLifeCycleEvent.class.isAssignableFrom(eventClass))
    {
      callbacks = this.lifeCycleStopPointCallbacks;
    }

    return callbacks==null ? null : Collections.unmodifiableList(callbacks);    
  }
  
  private static <T extends PmObjectEvent> void addMonitor(List<PmMonitorRequestCallback<T>> list,
                                                           PmMonitorRequestCallback<T> monitor)
  {
    if(!list.contains(monitor))
      list.add(monitor);
  }

  /**
   * Same filing by event class as addStopPointCallback, applied to the monitor callback lists.
   */
  public <T extends PmObjectEvent> void addMonitorRequestCallback(Class<T> eventClass,
                                                                  PmMonitorRequestCallback<T> monitor)
  {
    if(PmModelEvent.class.isAssignableFrom(eventClass))
    {
      addMonitor(this.modelMonitorCallbacks, (PmMonitorRequestCallback<PmModelEvent>) monitor);
    }
    else if(PmLifeCycleEvent.class.isAssignableFrom(eventClass))
    {
      addMonitor(this.lifeCycleMonitorCallbacks, (PmMonitorRequestCallback<PmLifeCycleEvent>) monitor);
    }
  }

  public <T extends PmObjectEvent> void removeMonitorRequestCallback(Class<T> eventClass,
                                                                     PmMonitorRequestCallback<T> monitor)
  {
    if(PmModelEvent.class.isAssignableFrom(eventClass))
    {
      this.modelMonitorCallbacks.remove(monitor);
    }
    else if(PmLifeCycleEvent.class.isAssignableFrom(eventClass))
    {
      this.lifeCycleMonitorCallbacks.remove(monitor);
    }
  }  
  
  public <T extends PmObjectEvent> List<PmMonitorRequestCallback<T>> getMonitorRequestCallbacks(Class<T> eventClass)
  {
    List list = null;
    
    if(PmModelEvent.class.isAssignableFrom(eventClass))
    {
      list = this.modelMonitorCallbacks;
    }
    else if(PmLifeCycleEvent.class.isAssignableFrom(eventClass))
    {
      list = this.lifeCycleMonitorCallbacks;
    }

    return list==null ? null : Collections.unmodifiableList(list);    
  }
    
  /**
   * Registered with the directors for model events; the same object goes to add and remove, so
   * detaching removes what attaching added. Errors from handling are logged here so they do not
   * reach the director.
   */
  private final IpmEventMonitor<PmModelEvent> modelEventMonitor = new IpmEventMonitor<PmModelEvent>()
  {
    public void onEntry(PmWorkUnit workunit, PmModelEvent event, PmStackTrace trace)
    {
      try
      {
        handleEntry(workunit, event, trace);
      }
      catch (Throwable e)
      {
        logger.warn("Montior/Debugger Event Error", e);
      }        
    }    
    
    public void onReturn(PmWorkUnit workunit, PmModelEvent event, PmStackTrace trace,
                         Object status)
    {
      try
      {
        handleReturn(workunit, event, trace, status);
      }
      catch (Throwable e)
      {
        logger.warn("Montior/Debugger Event Error", e);
      }        
    }

    public void monitorEventEntry(PmWorkUnit unit, PmModelEvent event, PmStackTrace trace)
    {
      // Monitor-style calls go through onEntry, so they get the same handling and error logging.
      this.onEntry(unit, (PmModelEvent)event, trace);
    }

    public void monitorEventReturn(PmWorkUnit unit, PmModelEvent event,
        PmStackTrace trace, Object status)
    {
      this.onReturn(unit, (PmModelEvent)event, trace, status);      
    }
  };

  /**
   * Lifecycle counterpart of modelEventMonitor, handed to the directors' lifecycle add and remove
   * calls.
   */
  private final IpmEventMonitor<PmLifeCycleEvent> lifeCycleEventMonitor = new IpmEventMonitor<PmLifeCycleEvent>()
  {
    public void onEntry(PmWorkUnit workunit, PmLifeCycleEvent event, PmStackTrace trace)
    {
      try
      {
        handleEntry(workunit, event, trace);
      }
      catch (Throwable e)
      {
        logger.warn("Montior/Debugger Event Error", e);
      }        
    }

    public void onReturn(PmWorkUnit workunit, PmLifeCycleEvent event,
                         PmStackTrace trace,
                         Object status)
    {
      try
      {
        handleReturn(workunit, event, trace, status);
      }
      catch (Throwable e)
      {
        logger.warn("Montior/Debugger Event Error", e);
      }        
    }

    public void monitorEventEntry(PmWorkUnit unit, PmLifeCycleEvent event,
                                  PmStackTrace trace)
    {
      this.onEntry(unit, (PmLifeCycleEvent)event, trace);
    }

    public void monitorEventReturn(PmWorkUnit unit, PmLifeCycleEvent event,
                                   PmStackTrace trace,
                                   Object status)
    {
      this.onReturn(unit, (PmLifeCycleEvent)event, trace, status);      
    }
  };
    
  /**
   * Attaches only the stream for the given event class, using the kernel's exec mode; any other
   * class does nothing.
   */
  public <T extends PmObjectEvent> void attachToEventStream(Class<T> eventClass)
  {
    if(PmModelEvent.class.isAssignableFrom(eventClass))
    {
      attachToModelStream(getContext(), execMode);
    }
    else if(PmLifeCycleEvent.class.isAssignableFrom(eventClass))
    {
      attachToLifeCycleStream(getContext(), execMode);
    }
  }
  
  public <T extends PmObjectEvent> void detachFromEventStream(Class<T> eventClass)
  {
    if(PmModelEvent.class.isAssignableFrom(eventClass))
    {
      detachFromModelStream(getContext(), execMode);  
    }
    else if(PmLifeCycleEvent.class.isAssignableFrom(eventClass))
    {
      detachFromLifeCycleStream(getContext(), execMode);
    }
  }

  /**
   * Synchronized so attach and detach calls do not interleave. A null mode selects every director;
   * IN_MEMORY selects the in-memory and runner directors, and PERSISTENT only the database one.
   * Example: PERSISTENT registers only with pvm-db-eventDirector. Directors whose bean lookup
   * gives null are skipped.
   */
  protected synchronized void attachToModelStream(PmContext context, PmExecMode execMode)
  {
    if(execMode == null || execMode == PmExecMode.IN_MEMORY)
    {
      IpmEventDirector director = getInMemEventDirector(context);
      if(director!=null)
        director.addModelEventMonitor(context, this.modelEventMonitor);
    }

    if(execMode == null || execMode == PmExecMode.PERSISTENT)
    {
      IpmEventDirector director = getPersistEventDirector(context);
      if(director!=null)
        director.addModelEventMonitor(context, this.modelEventMonitor);
    }
    
    if(execMode == null || execMode == PmExecMode.IN_MEMORY)
    {
      IpmEventDirector director = getRunnerEventDirector(context);
      if(director!=null){
        director.addModelEventMonitor(context, this.modelEventMonitor);
      }
    }
  }
    
  /**
   * Removes the model monitor from the same directors attachToModelStream picks for this mode.
   */
  protected synchronized void detachFromModelStream(PmContext context, PmExecMode execMode)
  {
    if(execMode == null || execMode == PmExecMode.IN_MEMORY)
    {
      IpmEventDirector director = getInMemEventDirector(context);
      if(director!=null)
        director.removeModelEventMonitor(context, this.modelEventMonitor);
    }

    if(execMode == null || execMode == PmExecMode.PERSISTENT)
    {
      IpmEventDirector director = getPersistEventDirector(context);
      if(director!=null)
        director.removeModelEventMonitor(context, this.modelEventMonitor);
    }

    if(execMode == null || execMode == PmExecMode.IN_MEMORY)
    {
      IpmEventDirector director = getRunnerEventDirector(context);
      if(director!=null)
        director.removeModelEventMonitor(context, this.modelEventMonitor);
    }
  }
  
  /**
   * Same director choice as attachToModelStream, registering the lifecycle monitor instead.
   */
  protected synchronized void attachToLifeCycleStream(PmContext context, PmExecMode execMode)
  {
    if(execMode == null || execMode == PmExecMode.IN_MEMORY)
    {
      IpmEventDirector director = getInMemEventDirector(context);
      if(director!=null)
        director.addLifeCycleEventMonitor(context, this.lifeCycleEventMonitor);
    }

    if(execMode == null || execMode == PmExecMode.PERSISTENT)
    {
      IpmEventDirector director = getPersistEventDirector(context);
      if(director!=null)
        director.addLifeCycleEventMonitor(context, this.lifeCycleEventMonitor);
    }

    if(execMode == null || execMode == PmExecMode.IN_MEMORY)
    {
      IpmEventDirector director = getRunnerEventDirector(context);
      if(director!=null){
        director.addLifeCycleEventMonitor(context, this.lifeCycleEventMonitor);
      }
        
    }
  }
    
  /**
   * Removes the lifecycle monitor from the same directors attachToLifeCycleStream picks for this
   * mode.
   */
  protected synchronized void detachFromLifeCycleStream(PmContext context, PmExecMode execMode)
  {
    if(execMode == null || execMode == PmExecMode.IN_MEMORY)
    {
      IpmEventDirector director = getInMemEventDirector(context);
      if(director!=null)
        director.removeLifeCycleEventMonitor(context, this.lifeCycleEventMonitor);
    }

    if(execMode == null || execMode == PmExecMode.PERSISTENT)
    {
      IpmEventDirector director = getPersistEventDirector(context);
      if(director!=null)
        director.removeLifeCycleEventMonitor(context, this.lifeCycleEventMonitor);
    }

    if(execMode == null || execMode == PmExecMode.IN_MEMORY)
    {
      IpmEventDirector director = getRunnerEventDirector(context);
      if(director!=null)
        director.removeLifeCycleEventMonitor(context, this.lifeCycleEventMonitor);
    }
  }
  
  protected IpmEventDirector getPersistEventDirector(PmContext context)
  {
    IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);
    return (IpmEventDirector)accessor.getBean("pvm-db-eventDirector",
                                              IpmEventDirector.class);
  }
  
  /**
   * Falls back to the pvm-imx bean when the pvm-inmem name yields null.
   */
  protected IpmEventDirector getInMemEventDirector(PmContext context)
  {
    IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);
    IpmEventDirector director =  (IpmEventDirector)accessor.getBean("pvm-inmem-eventDirector",
                                                                IpmEventDirector.class);
    if(director==null)
    {
      director = (IpmEventDirector)accessor.getBean("pvm-imx-eventDirector", 
                                                    IpmEventDirector.class);
    }
    
    return director;
  }
  
  protected IpmEventDirector getRunnerEventDirector(PmContext context)
  {
      IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);
      return (IpmEventDirector)accessor.getBean("pvm-runner-eventDirector",
                                                IpmEventDirector.class);
  }
  
  public void addTargetedInstance(PmProcessInstance instance)
  {
    // Duplicates are kept; removeTargetedInstance drops only the first equal occurrence.
    targetedInstances.add(instance);
  }
  
  public void removeTargetedInstance(PmProcessInstance instance)
  {
    targetedInstances.remove(instance);
  }
  
  public List<PmProcessInstance> getTargetedInstances()
  {
    return Collections.unmodifiableList(this.targetedInstances);
  }
  
  public boolean isInTargetedInstance(PmWorkUnit workunit)
  {
    // An empty target list means every work unit is targeted; otherwise the work unit's process is
    // looked up with the kernel context and compared by equals with the listed instances.
    if(targetedInstances.isEmpty())
      return true;
    
    PmProcess instance = workunit.getProcess(getContext());
    return targetedInstances.contains(instance);
  }

  private static final String EVENT_ERROR_MESSAGE = "Montior/Debugger Event Error";
}
