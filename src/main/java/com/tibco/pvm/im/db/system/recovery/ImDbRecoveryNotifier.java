/*
 * Handles queued recovery requests for the local engine and forwards them to the recovery handler
 * held in the recover context. handleRequest is called with the connection of the scheduler's
 * database block and dispatches on request type. Types 120 and 121 look up a resource by datum1
 * and notify the handler, and type 140 looks up a task by datum1 and datum2 and schedules a model
 * event on it. When a module becomes ready, onModuleReady releases the engine requests held back
 * for that module; it needs initialize to have stored the context first.
 */
package com.tibco.pvm.im.db.system.recovery;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmObjectFinder;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.im.db.system.queues.ImDbRequestHandler;
import com.tibco.pvm.im.db.system.queues.ImDbRequestItem;
import com.tibco.pvm.im.db.system.queues.ImDbRequestQueueScheduler;
import com.tibco.pvm.infra.system.recovery.IpmRecoverContext;
import com.tibco.pvm.infra.system.recovery.IpmRecoveryService;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.module.IpmModuleReadyListener;
import com.tibco.pvm.system.recovery.PmRecoveryHandler;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;

public class ImDbRecoveryNotifier implements ImDbRequestHandler, IpmRecoveryService, IpmInitializeAware, IpmModuleReadyListener 
{
  private final ImDbRequestQueueScheduler queueScheduler;
  /**
   * Set by setRecoverContext; while it is null, resource and checkpoint notifications are dropped
   * silently.
   */
  private IpmRecoverContext recoverContext;
  private PmContext pmContext;

  public ImDbRecoveryNotifier(ImDbRequestQueueScheduler queueScheduler) 
  {
    this.queueScheduler = queueScheduler;
  }

  public Priority getInitializationPriority() 
  {
    return IpmInitializeAware.Priority.NORMAL;
  }

  public void initialize(PmContext context, IpmSettingsManager settingsManager) 
  {
    this.pmContext = context;
  }

  public void setRecoverContext(IpmRecoverContext recoverContext) 
  {
    this.recoverContext = recoverContext;
  }

  private void notifyResourceAllocated(PmContext context, PmResource resource, boolean hasCheckpoints) 
  {
    // With no recover context or no handler, the notification is skipped rather than failing the
    // request.
    if(recoverContext == null)
      return;
    PmRecoveryHandler handler = recoverContext.getRecoveryHandler();
    if(handler == null) return;
    
    handler.onResourceAllocated(context, resource, hasCheckpoints);
  }

  private void notifyCheckpointsAllocated(PmContext context, PmResource resource) 
  {
    if(recoverContext == null)
      return;
    PmRecoveryHandler handler = recoverContext.getRecoveryHandler();
    if(handler == null) return;
    
    handler.onCheckpointsAllocated(context, resource);
  }

  public void handleRequest(PmContext context, Connection connection, ImDbRequestItem requestItem) throws SQLException 
  {
    PmObjectFinder finder = context.getObjectFinder();
    // Each branch returns early with a warning when its target object is gone, so the request
    // still completes normally and the caller disposes it.
    if (requestItem.getRequestType() == 120) 
    {
      PmResource resource = (PmResource)finder.findObject(PmObjectSpace.RESOURCE, requestItem.getDatum1());
      Logger logger = context.getSysContext().getLogger();
      if(resource == null) 
      {
        logger.warn(String.format(
            "Allocated Resource[id=%s] no longer available, discarding ResourceAllocated notification", requestItem.getDatum1()));
        return;
      }
      
      // When an engine callback is present, it is told that the resource now belongs to this
      // engine before the recovery handler is notified.
      if ((context.getLocalEngine().getEngineCallback() != null)) {
        logger.trace("Resource id: " + resource.getId() + " moved to engine id: " + context.getLocalEngine().getId());
        context.getLocalEngine().getEngineCallback().resourceChangedEngines(resource);
      }
      
      // Any positive datum2 counts as having checkpoints: 0 gives false and skips the release
      // below, while 5 gives true.
      boolean hasCheckpoints = (requestItem.getDatum2() > 0L);
      notifyResourceAllocated(context, resource, hasCheckpoints);
      
      if (hasCheckpoints) 
      {
        PmModule ownerModule = context.getObjectFinder().findModule(requestItem.getOwnerModuleId());
        // Requests are released only when the owner module is found and ready; otherwise
        // onModuleReady releases them once the module becomes ready. The overload that takes a
        // connection keeps the release inside the same database block as this request.
        if (ownerModule != null && ownerModule.isReady())
        {
          int engineId = context.getLocalEngine().getId();
          queueScheduler.releaseEngineRequests(connection, engineId, requestItem.getOwnerModuleId());
        }
      }
    } 
    else if (requestItem.getRequestType() == 121) 
    {
      PmResource resource = (PmResource)finder.findObject(PmObjectSpace.RESOURCE, requestItem.getDatum1());
      if(resource == null) 
      {
        Logger logger = context.getSysContext().getLogger();
        logger.warn(String.format(
            "Allocated Resource[id=%s] no longer available, discarding CheckpointsAllocated notification", requestItem.getDatum1()));
        return;
      }
      
      notifyCheckpointsAllocated(context, resource);
    } 
    else if (requestItem.getRequestType() == 140) 
    {
      PmTask task =finder.findTask(PmExecMode.IN_MEMORY, requestItem.getDatum1(), requestItem.getDatum2());
      if(task == null) 
      {
        Logger logger = context.getSysContext().getLogger();
        logger.warn(String.format(
            "Task[processId=%s, id=%s] no longer available, discarding WAIT LOCK notification", requestItem.getDatum1(), requestItem.getDatum2()));
        return;
      }
      
      PmModelEvent event = PmModelEventFactory.newEvent(41, null, null);
      
      // Scheduled at EXCEPTIONAL priority on the in-memory task found by datum1 and datum2.
      task.scheduleModelEvent(context, event, PmPriority.EXCEPTIONAL); 
    } 
    else 
    {
      // Unknown types are only logged; the caller still disposes the item.
      context.getSysContext().getLogger().error("Unsupported RequestType: "+ requestItem.getRequestType());
    }
  }

  public void onModuleReady(PmModule module, boolean ready) 
  {
    if (ready) 
    {
      int engineId = pmContext.getLocalEngine().getId();
      // Uses the overload without a connection, since this listener is not given one; a ready
      // value of false does nothing.
      queueScheduler.releaseEngineRequests(engineId, module.getId().getPrimaryId());
    }
  }
}
