/*
 * Schedules named recurring jobs on a thread pool that exists only while the service is started.
 * Jobs are kept in a map by name whether or not the pool exists. _start builds the pool and calls
 * rescheduleAll to give every stored job a future. _stop shuts the pool down and clears those
 * futures, so a later start schedules the jobs again. Interval jobs run at a fixed rate with no
 * initial delay, absolute jobs run every 24 hours from the next matching hour of day, and a name
 * already in the map is refused until it is cancelled.
 */
package com.tibco.pvm.infra.services;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;
import com.tibco.pvm.infra.util.IpmScheduledThreadPoolExecutor;
import com.tibco.pvm.infra.util.IpmThreadFactoryFactory;
import com.tibco.pvm.util.config.PmInterval;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class IpmJobSchedulerService
    extends IpmSystemServiceAbstract
    implements IpmJobScheduler {

  /**
   * The executor running the scheduled jobs; null while the service is stopped.
   */
  private IpmScheduledThreadPoolExecutor executor;

  /**
   * Thread count handed to each executor built in _start.
   */
  private final int poolSize;

  /**
   * Registered jobs by name. The synchronized methods access it under this object's monitor, and
   * it survives stop and start.
   */
  final Map<String, TimerJob> jobs;

  private static final int HOURS_PER_DAY = 24;

    public IpmJobSchedulerService(final String serviceName, final int poolSize) {
        super(serviceName);

        this.poolSize = poolSize;
        this.jobs = new HashMap<String, TimerJob>();
    }

  /**
   * Start the executor and schedule all registered jobs.
   * 
   * The pool represents the amount of working threads used to execute the
   * jobs.
   */
  @Override
  protected synchronized void _start(final PmContext context) {
    // A new factory and pool are built on each start, because _stop shuts down and discards the
    // previous pool.
    final ThreadFactory tf = IpmThreadFactoryFactory.newPoolFactory(context,
        getServiceName(), false);
    this.executor = new IpmScheduledThreadPoolExecutor(poolSize, tf);

    // Jobs registered while the service was stopped have no future yet, and this gives each of
    // them one.
    rescheduleAll();
  }

  /**
   * Stop the executor and clear the handles of the registered jobs.
   */
  @Override
  protected synchronized void _stop(final PmContext context) {
    this.executor.shutdown();
    this.executor = null;

    // The old pool's futures are dropped, so cancel will not touch them. The jobs stay registered
    // for the next start.
    clearJobHandles();
  }

  @Override
  protected void _suspend(final PmContext context) {
    // Expects a started service, because executor is null after _stop.
    this.executor.suspend();
  }

  @Override
  protected void _resume(final PmContext context) {
    this.executor.resume();
  }

  @Override
  public Future<?> submit(final Runnable runnable) {
    // One-off task with no name and no entry in jobs. It needs a started service, since executor
    // is null while stopped.
    return executor.submit(runnable);
  }

  @Override
  public <V> Future<V> submit(final Callable<V> callable) {
    return executor.submit(callable);
  }

  @Override
  public boolean scheduleInterval(final String jobName,
      final Runnable jobRunnable, final PmInterval interval) {
    // For DAILY, interval.time is an hour of day. For PERIODIC, it is the minutes between runs.
    // Any other type schedules nothing and returns false.
    switch (interval.type) {
    case DAILY:
      return scheduleAbsolute(jobName, jobRunnable, interval.time);
    case PERIODIC:
      return scheduleInterval(jobName, jobRunnable, interval.time,
          TimeUnit.MINUTES);
    }
    return false;
  }

  @Override
  public synchronized boolean scheduleInterval(final String jobName,
      final Runnable runnable, final long interval, final TimeUnit timeUnit) {
    // A name already present is refused even if the runnable or period differ, and the existing
    // job is left unchanged.
    final TimerJob job = jobs.get(jobName);

    if (job == null) {
      final TimerJob newJob = new TimerJob(jobName, runnable, interval,
          timeUnit, false);
      jobs.put(jobName, newJob);
      // While stopped, the job is only stored, and rescheduleAll gives it a future on the next
      // start.
      if (executor != null) {
        newJob.future = executor.scheduleAtFixedRate(newJob.runnable,
            0L, newJob.interval, newJob.timeUnit);
      }
      return true;
    }

    return false;
  }

  @Override
  public synchronized boolean scheduleAbsolute(final String jobName,
      final Runnable runnable, final int hour) {
    final TimerJob job = jobs.get(jobName);

    if (job == null) {
      // The hour is stored in interval and the absolute flag is set, so rescheduleAll can
      // recompute the first delay from the clock at start.
      final TimerJob newJob = new TimerJob(jobName, runnable, hour,
          TimeUnit.HOURS, true);
      jobs.put(jobName, newJob);
      if (executor != null) {
        // For example, at 22:xx with hour 3 the first run comes 24 - 22 + 3 = 5 hours later, then
        // every 24 hours.
        final int initialDelay = delayUntilHour((int) newJob.interval);
        newJob.future = executor.scheduleAtFixedRate(newJob.runnable,
            initialDelay, HOURS_PER_DAY, TimeUnit.HOURS);
      }
      return true;
    }
    return false;
  }

  @Override
  public synchronized boolean isScheduled(final String jobName) {
    return jobs.containsKey(jobName);
  }

  @Override
  public synchronized void cancel(final String jobName,
      final boolean interruptIfRunning) {
    // Removing the entry first means the name can be registered again at once, even if no future
    // existed.
    final TimerJob job = jobs.remove(jobName);

    // the handle is null while the service is stopped
    if (job != null && job.future != null) {
      job.future.cancel(interruptIfRunning);
    }
  }

  /**
   * Called only from _start, after a fresh executor is set. Absolute delays are recomputed from
   * the current hour.
   */
  private void rescheduleAll() {
    for (final TimerJob job : jobs.values()) {
      if (job.absolute) {
        final int initialDelay = delayUntilHour((int) job.interval);
        job.future = executor.scheduleAtFixedRate(job.runnable,
            initialDelay, HOURS_PER_DAY, TimeUnit.HOURS);
      } else {
        job.future = executor.scheduleAtFixedRate(job.runnable,
            0L, job.interval, job.timeUnit);
      }
    }
  }

  private void clearJobHandles() {
    for (final TimerJob timerJob : jobs.values()) {
      timerJob.future = null;
    }
  }

  /**
   * A job's settings plus the handle of its current scheduled run. For absolute jobs, interval
   * holds the hour of day, and timeUnit is not used when scheduling.
   */
  private static class TimerJob {

    String name;
    Runnable runnable;
    long interval;
    TimeUnit timeUnit;
    ScheduledFuture<?> future;
    boolean absolute;

    TimerJob(final String name, final Runnable runnable,
        final long interval, final TimeUnit timeUnit, final boolean absolute) {
      this.name = name;
      this.runnable = runnable;
      this.interval = interval;
      this.timeUnit = timeUnit;
      this.absolute = absolute;
    }

  }

  /**
   * Whole hours from the current hour of day to the target, wrapping past midnight. Minutes are
   * ignored, so at 14:50 with hour 15 it returns 1 and the first run falls near 15:50. With
   * current hour 20 and target 6, it returns 24 - 20 + 6 = 10.
   */
  private static int delayUntilHour(final int hour) {
    final Date date = new Date();
    final Calendar calendar = GregorianCalendar.getInstance();
    calendar.setTime(date);
    final int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
    if (currentHour == hour) {
      return 0;
    } else if (currentHour < hour) {
      return (hour - currentHour);
    } else {
      return (HOURS_PER_DAY - currentHour + hour);
    }
  }
}
