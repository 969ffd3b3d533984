package com.tibco.pvm.infra.system.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.service.util.IpmServiceAbstract;
import com.tibco.pvm.infra.util.block.IpmRunnable;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Service which periodically calls a runnable.
 * Suspending the service cancels the timer; resuming it creates a new one.
 *
 */
public class IpmPollingService extends IpmServiceAbstract
{
    /**
     * Prefix used in timer names
     */
    private static final String PREFIX = "PVM:";
    /**
     * Runnable used to perform work.
     */
    private final IpmRunnable<Object> task;
    /**
     * Name of service and timer
     */
    private final String name;
    /**
     * Delay between invocations of the runnable.
     */
    private final long interval;

    /**
     * Timer used to track calls to the runnable.
     */
    private Timer timer;

    /**
     * Create an instance of the polling service of a given name and a given calling delay.
     *
     * @param name Name of the service and internal timer
     * @param task Runnable to call
     * @param interval Period between calls of the runnable in milliseconds
     */
    public IpmPollingService(String name, IpmRunnable<Object> task, long interval)
    {
        super( name );
        this.name = name;
        this.task = task;
        this.interval = interval;
    }

    /** {@inheritDoc} */
    @Override
    protected void _start(PmContext context)
    {
        // A Timer cannot be rescheduled after cancel, so every start or resume builds a new one,
        // named with the PVM: prefix.
        timer = new Timer( PREFIX+name );
        // The first call comes one interval after start, not at once; later calls are fixed-delay,
        // so a slow run pushes the next one back.
        timer.schedule( new IpmPollingTask(context, task), interval, interval);
    }

    /** {@inheritDoc} */
    @Override
    protected void _stop(PmContext context)
    {
        // Assumes _start ran first; timer is null until then.
        this.timer.cancel();
    }

    /** {@inheritDoc} */
    @Override
    protected void _suspend(PmContext context)
    {
        // Suspend is the same as stop: the timer is cancelled and the task is dropped.
        this._stop( context );
    }

    /** {@inheritDoc} */
    @Override
    protected void _resume(PmContext context)
    {
        // Resume creates a fresh timer, and its first run waits a full interval again.
        this._start( context );
    }

    public long getInterval() {
        return this.interval;
    }

    /**
     * Timer Task which calls the runnable.
     */
    private static class IpmPollingTask extends TimerTask
    {
        /**
         * Context to pass to the runnable as argument.
         */
        private final PmContext context;
        /**
         * Runnable to call.
         */
        private final IpmRunnable<Object> task;

        /**
         * Create an instance of the polling task
         *
         * @param context Context to pass to the runnable
         * @param task Runnable to call
         */
        IpmPollingTask(PmContext context, IpmRunnable<Object> task)
        {
            this.context = context;
            this.task = task;
        }

        /** {@inheritDoc} */
        @Override
        public void run()
        {
            // An unchecked exception from one run is caught here so the timer thread survives and
            // later polls still happen.
            try
            {
                this.task.run( context );
            }
            catch (RuntimeException e)
            {
                context.getSysContext().getLogger().error("PVM: Polling task failed", e);
            }
        }
    }
}
