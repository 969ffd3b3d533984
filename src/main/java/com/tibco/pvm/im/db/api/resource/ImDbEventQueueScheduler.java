/*
 * Drains the database event queue for the local engine and hands each stored event to every
 * registered resource listener. _start creates a one-thread filler executor that runs an
 * ItemFiller loop. Each pass runs a block on the atomic DB runner that locks up to batchSize
 * items, rebuilds each item into a PmMessageEvent, submits one EventDispatchTask per listener to
 * the shared submit pool and marks the item DONE, then sleeps. The loop ends when the running flag
 * is cleared or its executor is shut down; suspend and resume map straight onto stop and start.
 */
package com.tibco.pvm.im.db.api.resource;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.event.PmMessageEvent;
import com.tibco.pvm.api.event.PmMessageEventFactory;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.resource.PmResourceListener;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.dispatch.EventDispatchTask;
import com.tibco.pvm.im.db.system.manager.ImDbResourceStore;
import com.tibco.pvm.im.db.system.queues.ImDbEngineEventQueue;
import com.tibco.pvm.im.db.system.queues.ImDbRequestStatus;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;
import com.tibco.pvm.infra.util.IpmThreadFactoryFactory;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.system.manager.PmResourceManager;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImDbEventQueueScheduler extends IpmSystemServiceAbstract{

  private final ImDbEngineEventQueue eventQueue;
  private final IpmDbBlockRunner blockRunner;
  /**
   * Built once in the constructor and shared by every filler pass, so it is kept across stop and
   * start cycles. Threads above the ten core threads end after 5000 ms idle.
   */
  private final ThreadPoolExecutor submitExecutor;
  private final PmResourceManager resourceManager;
  /**
   * Replaced on each _start; an ItemFiller binds to whichever instance is current when the filler
   * is created.
   */
  private ThreadPoolExecutor fillerExecutor;
  /**
   * Set by _start and read inside the DB block as the context passed to bulkPeekAndLock.
   */
  private PmContext context;
  /**
   * Items locked per pass, reset to 1 on every start. With the 500 ms pause after each pass, a
   * filler handles at most about two items per second, plus processing time.
   */
  private int batchSize;
  /**
   * Volatile so the filler thread sees a stop made from another thread.
   */
  private volatile boolean running;

  public ImDbEventQueueScheduler(ImDbEngineEventQueue eventQueueBridge, IpmDbBlockRunnerManager runnerManager,
                                 PmResourceManager resourceManager) {
    super("Engine Event Queue");
    eventQueue = eventQueueBridge;
    blockRunner = runnerManager.getAtomicRunner();
    this.resourceManager = resourceManager;
    // The pool holds at most 20 running and 10 queued tasks. A 31st task in flight runs on the
    // submitting thread under the caller-runs policy.
    final BlockingQueue<Runnable> blockingQueue = new ArrayBlockingQueue<Runnable>(10);
    submitExecutor = new ThreadPoolExecutor(10, 20,
                                            5000, TimeUnit.MILLISECONDS, blockingQueue,
                                            new ThreadPoolExecutor.CallerRunsPolicy());
  }

  protected void _start(PmContext context) {
    final ThreadFactory tf = IpmThreadFactoryFactory.newSingleFactory(context, "DB Event Queue", false);
    // One thread with an unbounded queue; only the single ItemFiller is executed on it, so the
    // loop keeps that thread until it exits.
    this.fillerExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                                                 new LinkedBlockingQueue<Runnable>(), tf);
    // Context and running must be set before the filler is executed below, because the loop reads
    // both as soon as it starts.
    this.context = context;
    batchSize = 1;
    this.running = true;
    // The filler is created after fillerExecutor is assigned, so it captures the new executor as
    // its owner.
    this.fillerExecutor.execute(new ItemFiller());
  }

  protected void _stop(PmContext context) {
    // Neither step interrupts the filler thread, so the current block and its sleep finish before
    // the loop sees the stop and exits.
    running = false;
    fillerExecutor.shutdown();
  }

  protected void _suspend(PmContext context) {
    _stop(context);
  }

  /**
   * Builds a fresh filler executor and thread and sets running true again.
   */
  protected void _resume(PmContext context) {
    _start(context);
  }


  private class ItemFiller implements Runnable {

    /**
     * Captured at construction, so a filler left from an earlier start sees its own executor shut
     * down and exits, even after a resume sets running back to true.
     */
    private final ThreadPoolExecutor owner = fillerExecutor;

    @Override
    public void run() {
      while (running && !owner.isShutdown()) {
        final IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
          public Void run(Connection conn, PmContext context) throws SQLException {
            // The engine id comes from the block's context parameter, while the peek below uses
            // the scheduler's stored context.
            final int engineId = context.getLocalEngine().getId();
            final List<ImEventQueueDO> items = eventQueue.bulkPeekAndLock(conn, ImDbEventQueueScheduler.this.context,
                                                                          engineId, batchSize);
            for (ImEventQueueDO item : items) {
              PmObject pmObject = null;
              // Looked up by the item's resource id and passed to every dispatch task for this
              // item.
              final PmResource resource = ((ImDbResourceStore) resourceManager).
                      getResource(conn, item.getResourceId());
              // An object id of -1 means the event has no object, so the event is built with a
              // null pmObject. The object is looked up in its own space; a work unit stays null,
              // as the queue keeps no exec mode or owner to find it by.
              if (item.getObjectId() != -1) {
                final PmObjectSpace objectSpace = PmObjectSpace.fromCode(item.getObjectSpace());
                if (objectSpace == PmObjectSpace.RESOURCE) {
                  pmObject = ((ImDbResourceStore) resourceManager).getResource(conn, item.getObjectId());
                } else if (!PmObjectSpace.isWorkUnit(objectSpace)) {
                  pmObject = context.getObjectFinder().findObject(objectSpace, item.getObjectId());
                }
              }
              final PmMessageEvent event =
                      PmMessageEventFactory.newEvent(item.getEventCode(), item.getMessageCode(), item.getMessage(),
                                                     (Serializable)item.getEventData(), pmObject);
              // Fetched again for each item rather than once per batch.
              final List<PmResourceListener> listeners = ((ImDbResourceStore)resourceManager).getListener();
              for (PmResourceListener listener : listeners) {
                // Dispatch is asynchronous and the returned Future is not kept, so the DONE update
                // below does not wait for listeners. When the submit pool is saturated, the
                // caller-runs policy runs the task on this filler thread inside the open DB block.
                submitExecutor.submit(new EventDispatchTask(listener, event, resource));
              }
              // The DONE update runs once per item, also when no listener is registered.
              eventQueue.updateStatus(conn, item.getId(), ImDbRequestStatus.DONE.toCode());
            }
            return null;
          }
        };
        // Each loop pass is one block run with the scheduler's stored context; the block's result
        // is discarded.
        blockRunner.run(context, runnable);

        try {
          // The pause is taken after every pass, including passes that found no items.
          Thread.sleep(500);
        } catch (InterruptedException e) {
          // woken early; the loop condition decides whether to go on
        }

      }
    }
  }

}
