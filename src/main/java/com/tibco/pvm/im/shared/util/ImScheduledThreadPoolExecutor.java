/*
 * Extends the standard scheduled thread pool so that each command is tracked under a caller-chosen
 * id and can be looked up, rescheduled with new timing or cancelled, and so that all workers can
 * be paused. Every command is wrapped in an IdRunnable whose run logs any throwable and, for a
 * one-shot command, removes its map entry afterwards. The commands map holds one CommandInfo per
 * id, and its monitor is shared by schedule and by the wrapper's cleanup. suspend and resume
 * toggle a flag, guarded by a lock and condition, that beforeExecute waits on before each task
 * starts.
 */
package com.tibco.pvm.im.shared.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImScheduledThreadPoolExecutor<ID> extends ScheduledThreadPoolExecutor
{
    private static final Logger LOG = LoggerFactory.getLogger(ImScheduledThreadPoolExecutor.class);

    private final AtomicBoolean      suspended       = new AtomicBoolean(false);
    private final ReentrantLock      lock            = new ReentrantLock();
    private final Condition          resumeCondition = lock.newCondition();
    /**
     * Map from id to the latest command for it; one-shot entries leave it after running, and
     * repeating ones stay until they are cancelled or replaced.
     */
    private final Map<ID, CommandInfo> commands = new ConcurrentHashMap<ID, CommandInfo>();

    public ImScheduledThreadPoolExecutor(int corePoolSize)
    {
        super(corePoolSize);
    }

    public ImScheduledThreadPoolExecutor(int corePoolSize,
                                         ThreadFactory threadFactory)
    {
        super(corePoolSize, threadFactory);
    }

    public ImScheduledThreadPoolExecutor(int corePoolSize,
                                         RejectedExecutionHandler handler)
    {
        super(corePoolSize, handler);
    }

    public ImScheduledThreadPoolExecutor(int corePoolSize,
                                         ThreadFactory threadFactory,
                                         RejectedExecutionHandler handler)
    {
        super(corePoolSize, threadFactory, handler);
    }

    public void schedule(ID id, Runnable command, long delay, TimeUnit unit)
    {
        IdRunnable idRunnable = new IdRunnable(id, command);
        // The monitor is held while scheduling and recording, so a one-shot with zero delay cannot
        // finish and run its cleanup, which takes the same monitor, before its entry is put;
        // otherwise the finished command's entry would stay in the map.
        synchronized (commands) {
            ScheduledFuture<?> future = super.schedule(idRunnable, delay, unit);
            // The id is recorded after scheduling; a reused id replaces the earlier entry, an
            // earlier repeating future is cancelled and an earlier one-shot future still runs once.
            record(id, new CommandInfo(idRunnable, future, false));
        }
    }

    public void scheduleAtFixedRate(ID id, Runnable command,
                                    long initialDelay, long period, TimeUnit unit)
    {
        IdRunnable idRunnable = new IdRunnable(id, command);
        // Repeating commands skip the monitor because their cleanup never removes an entry.
        ScheduledFuture<?> future = super.scheduleAtFixedRate(idRunnable, initialDelay, period, unit);
        record(id, new CommandInfo(idRunnable, future, true));
    }

    public void scheduleWithFixedDelay(ID id, Runnable command,
                                       long initialDelay, long delay, TimeUnit unit)
    {
        IdRunnable idRunnable = new IdRunnable(id, command);
        ScheduledFuture<?> future = super.scheduleWithFixedDelay(idRunnable, initialDelay, delay, unit);
        record(id, new CommandInfo(idRunnable, future, true));
    }

    /** Records a command under its id; a repeating command it replaces is cancelled. */
    private void record(ID id, CommandInfo commandInfo) {
        CommandInfo previous = commands.put(id, commandInfo);
        // Only a repeating predecessor is cancelled, since it would otherwise keep running with no
        // entry left to reach it.
        if (previous != null && previous.repeating) {
            previous.future.cancel(false);
        }
    }

    /**
     * Cancels the id's current future without interrupting a run in progress and schedules the
     * same wrapper to run once after the delay. The entry becomes one-shot, so it is removed after
     * that run. An unknown id, including a one-shot that already finished, raises
     * IllegalArgumentException.
     */
    public void reschedule(ID id, long delay, TimeUnit unit) {
        CommandInfo commandInfo = commands.get(id);
        if (commandInfo != null) {
            // Cancel and add a new (rescheduled) one.
            commandInfo.future.cancel(false);
            commandInfo.repeating = false;
            // Reusing the same IdRunnable keeps the identity check in its cleanup matching this
            // entry.
            commandInfo.future = super.schedule(commandInfo.idRunnable, delay, unit);
        } else {
            throw new IllegalArgumentException("Unknown id: " + id.toString());
        }
    }

    public void rescheduleAtFixedRate(ID id, long initialDelay, long period, TimeUnit unit) {
        CommandInfo commandInfo = commands.get(id);
        if (commandInfo != null) {
            // Cancel and add a new (rescheduled) one.
            commandInfo.future.cancel(false);
            // Marking the entry repeating means its cleanup keeps it after each run.
            commandInfo.repeating = true;
            commandInfo.future = super.scheduleAtFixedRate(commandInfo.idRunnable, initialDelay, period, unit);
        } else {
            throw new IllegalArgumentException("Unknown id: " + id.toString());
        }
    }

    public void rescheduleWithFixedDelay(ID id, long initialDelay, long delay, TimeUnit unit) {
        CommandInfo commandInfo = commands.get(id);
        if (commandInfo != null) {
            // Cancel and add a new (rescheduled) one.
            commandInfo.future.cancel(false);
            commandInfo.repeating = true;
            commandInfo.future = super.scheduleWithFixedDelay(commandInfo.idRunnable, initialDelay, delay, unit);
        } else {
            throw new IllegalArgumentException("Unknown id: " + id.toString());
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r)
    {
        lock.lock();
        try
        {
            // block the worker while the executor is suspended
            while (suspended.get())
            {
                // Each worker tests the flag just before running a task, so tasks already running
                // continue while suspended; awaiting releases the lock so that resume can signal.
                resumeCondition.await();
            }
        }
        catch (InterruptedException e)
        {
            // On interrupt, the flag is restored on the worker thread and the task proceeds even
            // if the executor is still suspended.
            t.interrupt();
        }
        finally
        {
            lock.unlock();
        }
        super.beforeExecute(t, r);
    }

    /**
     * Returns the caller's original command, not the wrapper; returns null when the id is unknown
     * or its one-shot run has finished.
     */
    public Runnable getCommand(ID id) {
        CommandInfo cmdInfo = commands.get(id);
        return (cmdInfo == null) ? null : cmdInfo.idRunnable.command;
    }

    public void cancelCommand(ID id)
    {
        // Removing the entry first means the command's own cleanup finds nothing to remove;
        // cancel(false) lets a run in progress finish.
        CommandInfo cmdInfo = commands.remove(id);
        if (cmdInfo != null) {
            cmdInfo.future.cancel(false);
        }
    }

    public void suspend()
    {
        lock.lock();
        try
        {
            // Setting the flag under the lock orders it with workers that test it inside
            // beforeExecute.
            suspended.set(true);
        }
        finally
        {
            lock.unlock();
        }
    }

    public void resume()
    {
        lock.lock();
        try
        {
            suspended.set(false);
            // Signalling under the lock means a worker between its flag test and await cannot miss
            // the wake-up.
            resumeCondition.signalAll();
        }
        finally
        {
            lock.unlock();
        }
    }

    private class CommandInfo {
        final IdRunnable idRunnable;
        /**
         * future and repeating change when the command is rescheduled; idRunnable stays fixed for
         * the life of the entry.
         */
        ScheduledFuture<?> future;
        boolean repeating;

        CommandInfo(IdRunnable idRunnable, ScheduledFuture<?> future, boolean isRepeating)
        {
            this.idRunnable = idRunnable;
            this.future = future;
            this.repeating = isRepeating;
        }
     }

    private class IdRunnable implements Runnable
    {
        final ID      id;
        final Runnable command;

        IdRunnable(ID id, Runnable command)
        {
            this.id      = id;
            this.command = command;
        }

        @Override
        public void run()
        {
            try
            {
                command.run();
            }
            catch (Throwable th)
            {
                // Catching the throwable keeps a repeating command scheduled, since the pool
                // cancels later runs of a periodic task whose run throws.
                LOG.error("Error running scheduled command", th);
            }
            finally
            {
                // one-shot commands are forgotten once they have run
                synchronized (commands) {
                    CommandInfo cmdInfo = commands.get(id);
                    // The entry is looked up by id, and only removed when it still belongs to this
                    // command, so an entry that replaced this one under the same id stays.
                    if (cmdInfo != null && !cmdInfo.repeating && cmdInfo.idRunnable == this) {
                        commands.remove(id);
                    }
                }
            }
        }
    }
}
