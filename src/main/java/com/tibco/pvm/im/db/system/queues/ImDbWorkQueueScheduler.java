/*
 * Polls two database request queues on a single background thread and runs each locked item
 * through a handler chosen by its request type. _start builds a one-thread executor and submits an
 * ItemFiller loop. Each pass bulk-peeks and locks items for the local engine, first from the group
 * queue and then from the engine queue, and runs each item inside an atomic database block. Group
 * items whose owner module is not ready are released back at low priority, and items whose module
 * is gone are disposed without running a handler. Handlers must be registered in requestHandlers
 * before items of their type arrive, or those items are logged and disposed.
 */
package com.tibco.pvm.im.db.system.queues;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.util.IpmPriority;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;
import com.tibco.pvm.infra.util.IpmThreadFactoryFactory;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.system.util.service.PmService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImDbWorkQueueScheduler extends IpmSystemServiceAbstract
{
  private final ImDbGroupRequestQueue groupQueue;
  private final ImDbEngineRequestQueue engineQueue;
  /**
   * Atomic runner from the manager; each item's handling and disposal run together as one block
   * through it.
   */
  private final IpmDbBlockRunner runner;

  private ThreadPoolExecutor executor;
  private PmContext pmContext;
  
  /**
   * Maps a request type to its handler; filled by registerRequestHandler and read on the executor
   * thread by ProcessRequestItem.
   */
  private final Map<Short, ImDbRequestHandler> requestHandlers;

  public ImDbWorkQueueScheduler(ImDbGroupRequestQueue groupRQ, ImDbEngineRequestQueue engineRQ, IpmDbBlockRunnerManager runnerManager)
  {
    super("WorkQueueScheduler-alt");
    this.groupQueue = groupRQ;
    this.engineQueue = engineRQ;
    this.runner = runnerManager.getAtomicRunner();
    this.requestHandlers = new HashMap<Short, ImDbRequestHandler>();
  }

  @Override
  protected void _start(PmContext context)
  {
    ThreadFactory tf = IpmThreadFactoryFactory.newSingleFactory(context, "DB Work Queue", false);
    // One core thread, one max thread and an unbounded queue, so the single ItemFiller loop is the
    // only task this executor runs; a new executor is built on every start or resume.
    executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), tf);
    pmContext = context;
    executor.execute(new ItemFiller());
  }

  @Override
  protected void _stop(PmContext context)
  {
    // shutdown() does not interrupt the loop. The loop ends at its next status check, once its own
    // executor is shut down or the status is no longer RUNNING or STARTING.
    executor.shutdown();
  }

  @Override
  protected void _suspend(PmContext context)
  {
    // Suspending is the same as stopping: the polling loop ends, and _resume later starts a fresh
    // executor and a fresh loop.
    _stop(context);
  }

  @Override
  protected void _resume(PmContext context)
  {
    _start(context);
  }
  
  private class ItemFiller implements Runnable
  {
    /**
     * Captures the executor that is current when the loop is created. After a stop and resume, the
     * old loop sees its own shut-down executor and exits, even though the field now holds the new
     * one.
     */
    private final ThreadPoolExecutor ownExecutor = executor;

    public void run()
    {
      // Checked once per pass; STARTING counts as live, just as RUNNING does.
      while (!ownExecutor.isShutdown() && (getServiceStatus() == PmService.Status.RUNNING || getServiceStatus() == PmService.Status.STARTING)) 
      {
        int engineId = pmContext.getLocalEngine().getId();
        // Both queues are polled on every pass; the engine queue is pulled even when the group
        // queue found items, so neither queue waits on the other.
        boolean foundItems = pullItems(groupQueue, true, engineId);
        if (pullItems(engineQueue, false, engineId))
          foundItems = true;

        // A pass that found items waits 500 ms before the next pass, and an empty pass waits 1000
        // ms. Interrupts are swallowed, so only the check at the top of the loop ends it.
        if (foundItems) {
          try {
            Thread.sleep(500); // sleep for 500ms
          } catch (Throwable th) {
            // do nothing; just execute the next pullItems()
          }
        }
        else {
          try {
            Thread.sleep(1000); // sleep for 1second
          }
          catch(Throwable th) {
            // do nothing; just execute the next pullItems()
          }
        }
      }
    }
    
    /**
     * Returns true when the queue handed back at least one item, whether or not each item was
     * handled. Returns false on a null or empty result or when the peek throws.
     */
    private boolean pullItems(ImDbRequestQueue requestQueue, boolean group, int engineId) {
      List<ImDbRequestItem> requestItems = null;
      try 
      {
        requestItems = requestQueue.bulkPeekAndLock(engineId);
      } 
      catch (Throwable th) 
      {
        LOG.error("Unexpected Exception in WorkQueueScheduler", th);
        return false;
      }
      
      if ((requestItems == null) || requestItems.isEmpty())
        return false;

      // Each item runs in its own try, so one item's failure is logged and the rest of the batch
      // still runs.
      for (ImDbRequestItem requestItem : requestItems) 
      {
        try 
        {
          if (group)
          {
            long ownerModuleId = requestItem.getOwnerModuleId();
            // An owner module id of -1 skips the module lookup, and the item is processed
            // directly.
            if (ownerModuleId != -1) 
            {
              PmModule module = pmContext.getObjectFinder().findModule(ownerModuleId);
              if (module == null)
              {
                runner.run(pmContext, new ModuleDeletedHandler(requestQueue, requestItem, group));
              }
              else if (module.isReady())
              {
                runner.run(pmContext, new ProcessRequestItem(requestQueue, requestItem));
              }
              else 
              {
                if (LOG.isTraceEnabled()) {
                  LOG.trace(String.format("Module[%d] is not ready, rescheduling request: %d", 
                      requestItem.getOwnerModuleId(), requestItem.getId()));
                }
                // The item is not disposed here. It goes back to the group queue at LOW priority
                // to be picked up on a later pass, and the 100 ms pause spaces out repeated
                // retries.
                groupQueue.releaseWithNewPriority(requestItem.getId(), IpmPriority.LOW.toCode());
                
                // sleep for 100ms before handling the next item
                try {Thread.sleep(100);} catch (InterruptedException e) {}
              }
            }
            else // ownerModuleId == -1
            {
              runner.run(pmContext, new ProcessRequestItem(requestQueue, requestItem));
            }
          }
          else
          {
            runner.run(pmContext, new ProcessRequestItem(requestQueue, requestItem));
          }
        } 
        catch (Throwable th) 
        {
          LOG.error("Unexpected Exception in WorkQueueScheduler", th);
        }
      }
      
      return true;
    }
  }
  
  /**
   * Runs the registered handler for the item's type, then disposes the item on the same
   * connection. If the handler throws, the exception leaves the block before disposal and reaches
   * the catch in pullItems.
   */
  private class ProcessRequestItem implements IpmDbBlock<Void> 
  {
    private final ImDbRequestQueue requestQueue;
    private final ImDbRequestItem requestItem;
    ProcessRequestItem(ImDbRequestQueue requestQueue, ImDbRequestItem requestItem) 
    {
      this.requestQueue = requestQueue;
      this.requestItem = requestItem;
    }
    
    public Void run(Connection conn, PmContext context) throws SQLException {
      ImDbRequestHandler handler = requestHandlers.get(requestItem.getRequestType());
      if (handler != null) 
      {
        handler.handleRequest(context, conn, requestItem);
      } 
      else 
      {
        LOG.error("Unsupported Group RequestType: "+ requestItem.getRequestType());
      }
      
      requestQueue.dispose(conn, requestItem.getId());
      
      return null;
    }
  }

  /**
   * Disposes an item whose owner module can no longer be found, without running any handler;
   * isGroupQueue only selects the debug message.
   */
  private class ModuleDeletedHandler implements IpmDbBlock<Void> 
  {
    private final ImDbRequestQueue requestQueue;
    private final ImDbRequestItem requestItem;
    private final boolean isGroupQueue;
    ModuleDeletedHandler(ImDbRequestQueue requestQueue, ImDbRequestItem requestItem, boolean isGroupQueue) 
    {
      this.requestQueue = requestQueue;
      this.requestItem = requestItem;
      this.isGroupQueue = isGroupQueue;
    }
    
    public Void run(Connection conn, PmContext context) throws SQLException {
      requestQueue.dispose(conn, requestItem.getId());
      if (LOG.isDebugEnabled()) {
        String format = "Owner Module[%s] no longer exist, Engine RequestQueueItem[%s] being discarded";
        if (isGroupQueue) {
          format = "Owner Module[%s] no longer exist, Group RequestQueueItem[%s] being discarded";
        }
        LOG.debug(String.format(format, requestItem.getOwnerModuleId(), requestItem));
      }
      
      return null;
    }
  }

  /**
   * A later registration for the same type replaces the earlier handler.
   */
  public void registerRequestHandler(short requestType, ImDbRequestHandler requestHander)
  {
    requestHandlers.put(requestType, requestHander);
  }
}
