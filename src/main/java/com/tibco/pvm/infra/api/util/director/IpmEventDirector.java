package com.tibco.pvm.infra.api.util.director;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmEventListener;
import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.event.IpmEventMonitor;
import com.tibco.pvm.infra.api.event.IpmLifeCycleEvent;

/**
 * Interface implemented by object that dispatches event requests for directing
 * the handling to registered listeners, or to perform custom handling for the
 * event.
 */
public interface IpmEventDirector {

  /**
   * Queues the life cycle event for later handling; invokeLifeCycleEvent runs the phases
   * immediately.
   */
  void scheduleLifeCycleEvent(final PmContext context,
      final PmProcessInstance processInstance, final IpmLifeCycleEvent event);
  
  /**
   * Called when to invoke the event listeners for the process instance life
   * cycle change event, and then to do the default handling for the event
   * whereby the life cycle status is changed.
   * 
   * This method steps the event through the following states:
   * <ul>
   * <li>Intercept phase, for last chance to reject or change the event
   * parameters.</li>
   * <li>Do phase, used by built-in and custom event handlers.</li>
   * <li>After phase, for final adjustment of the event.</li>
   * <li>Commit phase, used for permanently saving the new life cycle status,
   * performing the final result execution, etc.</li>
   * <li>Final phase, for any remaining operations and monitor invocations.</li>
   * </ul>
   * 
   * @param context
   *          The session associated to the operation.
   * @param processInstance
   *          The process instance that is being modified.
   * @param event
   *          The process instance life cycle event being requested.
   */
  boolean invokeLifeCycleEvent(final PmContext context,
      final PmProcessInstance processInstance, final IpmLifeCycleEvent event);

  /**
   * Called to invoke dispatch a work unit event for handling.
   * 
   * @param context
   *          The session associated to the operation.
   * @param instance
   *          The work unit associated to the event being processed.
   * @param event
   *          The event being dispatched.
   * @param priority the priority of the event.
   */
  void scheduleModelEvent(final PmContext context,
      final PmWorkUnit instance, final PmModelEvent event, final short priority, final Boolean recovery);

  /**
   * Called to invoke dispatch a work unit event for handling.
   * 
   * @param context
   *          The session associated to the operation.
   * @param instance
   *          The work unit associated to the event being processed.
   * @param event
   *          The event being dispatched.
   */
  Object invokeModelEvent(final PmContext context, final PmWorkUnit instance,
      final PmModelEvent event);

  /**
   * Called to invoke a listeners associated to the event, and then to perform
   * the default processing.
   * 
   * @param context
   *          Function execution context.
   * @param instance
   *          Work unit please the object is executing within.
   * @param event
   *          Event to be handled.
   */
  Object handleEvent(PmContext context, PmWorkUnit instance, PmObjectEvent event);

  /**
   * Runs the handling that follows a life cycle event; the boolean result is left to the
   * implementation.
   */
  boolean afterLifeCycleEvent(final PmContext context,
      final PmProcessInstance processInstance, final PmLifeCycleEvent event);
  
  /**
   * Add a new connection monitor that will be notified when data updates have
   * occurred.
   * 
   * @param monitor
   *          The connection map monitor being registered.
   */
  void addModelEventMonitor(PmContext context,
      IpmEventMonitor<PmModelEvent> monitor);

  /**
   * Remove a connection monitor that will no longer be notified of data updates
   * that have occurred.
   * 
   * @param monitor
   *          The connection map monitor being registered.
   */
  void removeModelEventMonitor(PmContext context,
      IpmEventMonitor<PmModelEvent> monitor);

  /**
   * Add a new connection monitor that will be notified when data updates have
   * occurred.
   * 
   * @param monitor
   *          The connection map monitor being registered.
   */
  void addLifeCycleEventMonitor(PmContext context,
      IpmEventMonitor<PmLifeCycleEvent> monitor);

  /**
   * Remove a connection monitor that will no longer be notified of data updates
   * that have occurred.
   * 
   * @param monitor
   *          The connection map monitor being registered.
   */
  void removeLifeCycleEventMonitor(PmContext context,
      IpmEventMonitor<PmLifeCycleEvent> monitor);

  /**
   * Called within the event methods to indicate that a monitoring hook should
   * be performed due to the current status of event processing.
   * 
   * @return If set, then the the event director will perform the invocation of
   *         the monitors.
   */
  boolean monitor();

  /**
   * Hook method for monitoring entry of an event processing.
   */
  void monitorEntry(PmWorkUnit instance, PmObjectEvent event);

  /**
   * Hook method for monitoring exit of an event processing returns.
   */
  void monitorReturn(final PmContext context, PmWorkUnit instance,
      PmObjectEvent event, Object result);

  /**
   * Context this director is bound to.
   */
  PmContext getContext();

  /**
   * Sets the user data (listener).
   * 
   * @param userData
   *          the event listener
   */
  void setEventListener(PmEventListener userData);

  /**
   * Returns a user data (event listener).
   * 
   * @return the current user data.
   */
  PmEventListener getEventListener();

}
