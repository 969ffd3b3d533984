/*
 * A static factory that picks an IpmBlockRunner for a transaction type and wraps an IpmRunnable
 * and a context into a Runnable or Callable that calls that runner later. NONE maps to one shared
 * runner. Every other type is looked up as a named bean through the context's bean accessor each
 * time getRunner is called. The factories that take an IpmTxType resolve the runner when the
 * wrapper is built, not when it runs, and each wrapper keeps the context it was given.
 */
package com.tibco.pvm.infra.util.block;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;

import java.util.concurrent.Callable;

public class IpmBlockRunnerManager {

    /**
     * Shared by every NONE request; it has no fields, so one instance serves all contexts.
     */
    private static final IpmBlockRunner defaultRunner = new IpmNoTxBlockRunner();

    private IpmBlockRunnerManager() {
    }

    public static IpmBlockRunner getRunner(PmContext context, IpmTxType txType) {
        String beanName;
        switch (txType) {
        case NONE:
            return defaultRunner;
        case WITH_LOCK:
            beanName = "pvm-db-lockTxBlockRunner";
            break;
        case RETRY:
            beanName = "pvm-db-retryTxBlockRunner";
            break;
        case RETHROW:
            beanName = "pvm-db-rethrowTxBlockRunner";
            break;
        case LOG:
            beanName = "pvm-db-logTxBlockRunner";
            break;
        // Reached only for a constant not listed above, which then falls back to the rethrow
        // runner.
        default:
            beanName = "pvm-db-rethrowTxBlockRunner";
        }
        // The bean is looked up on every call; no runner is cached here.
        return IpmAccessorHelper.getBeanAccessor(context).getBean(beanName,
                IpmBlockRunner.class);
    }
    
    /**
     * Calls the block directly with no block runner, so no transaction type applies, and the Void
     * result is dropped.
     */
    public static Runnable newRunnable(PmContext context,
            IpmRunnable<Void> runnable){
        return new IpmRunnableWrapper(context,runnable);
    }

    public static Runnable newRunnable(PmContext context,
            IpmRunnable<?> runnable, IpmTxType txType) {
        return new BlockRunnable(context, getRunner(context, txType), runnable);
    }
    
    public static <V> Callable<V> newCallable(PmContext context,
            IpmRunnable<V> runnable, IpmTxType txType) {
        return new BlockCallable<>(context, getRunner(context, txType), runnable);
    }    

    public static Runnable newRunnable(PmContext context,
            IpmBlockRunner runner, IpmRunnable<?> runnable) {
        return new BlockRunnable(context, runner, runnable);
    }
    
    public static <V> Callable<V> newCallable(PmContext context,
            IpmBlockRunner runner, IpmRunnable<V> runnable) {
        return new BlockCallable<>(context, runner, runnable);
    }

    private static class IpmRunnableWrapper implements Runnable {
        final PmContext context;
        final IpmRunnable<Void> runnable;
        private IpmRunnableWrapper(PmContext context,
                IpmRunnable<Void> runnable) {
            this.context = context;
            this.runnable = runnable;
        }
        @Override
        public void run() {
            runnable.run(context);
        }
    }
    
    /**
     * Discards the runner's result; anything the runner throws passes out of run unchanged.
     */
    private static class BlockRunnable implements Runnable {
        final PmContext context;
        final IpmBlockRunner runner;
        final IpmRunnable<?> runnable;

        BlockRunnable(PmContext context, IpmBlockRunner blockRunner,
                IpmRunnable<?> runnable) {
            this.context = context;
            this.runner = blockRunner;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            runner.run(context, runnable);
        }

    }
    
    private static class BlockCallable<V> implements Callable<V> {
        final PmContext context;
        final IpmRunnable<V> runnable;
        final IpmBlockRunner runner;
        
        BlockCallable(PmContext context, IpmBlockRunner blockRunner,
                IpmRunnable<V> runnable) {
            this.context = context;
            this.runner = blockRunner;
            this.runnable = runnable;        
        }

        /**
         * Runs the block through the runner but drops the result, unlike call.
         */
        public void runBlock() {
            runner.run(context, runnable);
        }

        @Override
        public V call() throws Exception {
            return runner.run(context, runnable);
        }

    }
}
