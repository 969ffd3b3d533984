/*
 * Runs queued work on a fixed-size thread pool whose work queue belongs to a WorkQueueManager.
 * Starting activates the manager, then builds the pool at the configured size and prestarts its
 * threads. Stopping deactivates the manager before shutting the pool down, and suspend/resume pair
 * deactivate/activate with the pool's own suspend and resume. The executor field is set only
 * between start and stop, so suspend and resume depend on start having run.
 */
package com.tibco.pvm.infra.services.engine.impl;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.services.engine.util.SuspendableThreadPoolExecutor;
import com.tibco.pvm.infra.support.work.WorkProcessor;
import com.tibco.pvm.infra.support.work.WorkQueueManager;
import com.tibco.pvm.infra.system.service.util.IpmServiceAbstract;
import com.tibco.pvm.infra.util.IpmThreadFactoryFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class STWorkProcessor extends IpmServiceAbstract implements
        WorkProcessor {

    private static final int SHUTDOWN_TIMEOUT_SECONDS = 60;

    private final STWorkProcessorSettings settings;
    private final WorkQueueManager workQueueManager;

    private SuspendableThreadPoolExecutor executor;

    public STWorkProcessor(String serviceName,
            STWorkProcessorSettings settings,
            WorkQueueManager workQueueManager) {

        super(serviceName);
        this.settings = settings;
        this.workQueueManager = workQueueManager;
    }

    @Override
    protected void _start(PmContext context) {
        int numThreads = settings.getThreadPoolSize();
        workQueueManager.activate(context);
        
        ThreadFactory threadFactory = IpmThreadFactoryFactory
                .newPoolFactory(context, this.getName(), false);
        // The manager's queue becomes the pool's own work queue, so whatever the manager places on
        // it is what the pool threads run.
        BlockingQueue<Runnable> workQueue = (BlockingQueue) workQueueManager.getWorkQueue();

        executor = new SuspendableThreadPoolExecutor(numThreads, // core pool size
                numThreads, // max pool size
                0, // keep alive time
                TimeUnit.MILLISECONDS, // keep alive unit
                workQueue,
                threadFactory);

        // Prestarting makes every thread wait on the queue at once, instead of threads being
        // created on the first submission.
        executor.prestartAllCoreThreads();
    }

    @Override
    protected void _stop(PmContext context) {
        workQueueManager.deactivate();
        shutdownExecutor(context, executor);
        executor = null;
    }

    @Override
    protected void _suspend(PmContext context) {
        workQueueManager.deactivate();
        executor.suspend();
    }

    @Override
    protected void _resume(PmContext context) {
        workQueueManager.activate(context);
        executor.resume();
    }
    
    /**
     * Waits up to 60 seconds for an orderly shutdown, then interrupts running tasks and waits
     * another 60. If threads are still alive after that, the warning reports the combined 120
     * seconds.
     */
    private static void shutdownExecutor(PmContext context, ExecutorService executor) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                if (!executor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    Logger logger = context.getSysContext().getLogger();
                    logger.warn(String.format("Engine was unable to terminate ExecutorService after %s seconds", 2 * SHUTDOWN_TIMEOUT_SECONDS));
                }
            }
        } catch (InterruptedException e) {
            // Setting the interrupt flag again lets the caller see that its thread was interrupted
            // while waiting.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
}
}
