package com.tibco.pvm.im.services.paging;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.services.engine.util.SuspendableThreadPoolExecutor;
import com.tibco.pvm.infra.util.IpmThreadFactoryFactory;
import com.tibco.pvm.services.paging.PmPagingListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * This manages paging of process state between memory and a store.
 * Runnable objects to perform the actual paging of elements are scheduled on a thread pool, so as not to block operations.
 */
public class ImProcessPager  {
	/**
	 * Each of the two waits in shutdownExecutor uses this bound, so a stuck pool can hold stop()
	 * for up to 120 seconds.
	 */
	private static final int SHUTDOWN_TIMEOUT_SECONDS = 60;
	
    PmContext context;
    final ImPagingStore store;
    private final int threadCount;
    private SuspendableThreadPoolExecutor executor;
    PmPagingListener listener;
	
    public ImProcessPager(ImPagingStore stor, int nThreads){
    	store = stor;
    	threadCount = nThreads;
    }

    /**
     * This sets the listener to be called when a PM ProcessInstance is to be paged out/in.
     */
    public void setPagingListener(PmPagingListener aListener){
    	listener = aListener;
    }

    /**
     * Invoked when a paged in request for a process has occurred.
     */
    public void pageInProcess(ImPageable process) {
    	// 1 = paging in
    	process.setPagingStatus(1);
    	notifyListener(process);
    	// The status is set and the listener told before the task is queued, so PageIn may run at
    	// any time after this line, on another thread.
    	executor.submit(new PageIn(process));
    }
    
    /**
     * Invoked when a paged out request is done.
     */
    public void pageOutProcess(ImPageable process) {
    	// 11 = paging out
    	process.setPagingStatus(11);
    	notifyListener(process);
    	// PageOut rechecks status 11 when it runs, so a later status change made while the task
    	// sits in the queue stops the write.
    	executor.submit(new PageOut(process));
    }
    
    /**
     * This notifies the paging listener when a process is paged in or out.
     */
    public void notifyListener(ImPageable process){
    	if (listener != null){
    		// The context is only set by start(), so calling this with a listener set before
    		// start() fails on the null context.
    		Logger logger = context.getSysContext().getLogger();
    		if (process.getPagingStatus() == 1){
    			listener.onPageIn((PmProcessInstance)process);
    			logger.trace(String.format("Paged in process id %d from queue",process.getId().getPrimaryId()));
    		} else if (process.getPagingStatus() == 11){
    			listener.onPagedOut((PmProcessInstance)process);
    			logger.trace(String.format("Paged out process id %d to queue",process.getId().getPrimaryId()));
    		} 
    	}
    }
	
    void start(PmContext cx){
    	context=cx;
    	ThreadFactory tf = IpmThreadFactoryFactory.newPoolFactory(context, "ProcessPager", false);
    	// Core and max are both threadCount and the deque is unbounded, so the pool never grows
    	// past threadCount and submit never rejects while running.
    	executor = new SuspendableThreadPoolExecutor(
    			threadCount, threadCount, 
    			0L, TimeUnit.MILLISECONDS,
    			new LinkedBlockingDeque<Runnable>(),
    			tf);
    	executor.prestartAllCoreThreads();
    }
    

    void stop(PmContext cx){
    	shutdownExecutor(cx, executor);
    	// After stop, pageInProcess, pageOutProcess, suspend and resume fail on the null executor
    	// until start is called again.
    	executor = null;
    }

    
    void suspend(){
    	executor.suspend();
    }
    
    void resume(){
    	executor.resume();
    }

    private static void shutdownExecutor(PmContext cx, ExecutorService execs)
    {
    	execs.shutdown();
    	try {
    		if (!execs.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
    			// After the graceful wait times out, running tasks are interrupted and queued ones
    			// dropped, with one more 60-second wait.
    			execs.shutdownNow();
    			if (!execs.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
    				Logger logger = cx.getSysContext().getLogger();
    				logger.warn(String.format("Engine was unable to terminate ExecutorService after %s seconds", SHUTDOWN_TIMEOUT_SECONDS * 2));
    			}
    		}
    	} catch (InterruptedException e) {
    		execs.shutdownNow();
    		// Restores the interrupt flag that awaitTermination cleared, so callers can still see
    		// the interrupt.
    		Thread.currentThread().interrupt();
    	}
    }
    	
    	
    
    /**
     * This encapsulates the called process page in.
     * when done, it reschedules if reschedule is needed.
     */
    private class PageIn implements Runnable {
    	final ImPageable process;
    	PageIn(ImPageable pro){
    		process = pro;
    	}
    	public void run() {
    		// The store has to also implement ImPagedDataProvider or this cast fails. Only a true
    		// result reschedules the process.
    		if (process.pageInData(context, (ImPagedDataProvider) store)){
    			Logger logger = context.getSysContext().getLogger();
    			logger.trace(String.format("Paged in process id: %d  - rescheduled", process.getId().getPrimaryId()));
    			process.reschedule(context);
            }
    	}
    }

    /**
     * This encapsulates the call to write the state of the process.
     */
    private class PageOut implements Runnable {
    	final ImPageable process;
    	PageOut(ImPageable pro){
    		process = pro;
    	}
    	public void run() {

    		// only write out if the process is still marked for paging out
    		if ( process.getPagingStatus() == 11){
    			store.pageOut(process);
    			Logger logger = context.getSysContext().getLogger();
    			logger.trace(String.format("Paged out process id to store: %d  - runnable", process.getId().getPrimaryId()));
    		}

    	}
    }


}
