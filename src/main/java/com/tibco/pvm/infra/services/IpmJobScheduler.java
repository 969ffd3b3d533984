package com.tibco.pvm.infra.services;

import com.tibco.pvm.util.config.PmInterval;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Schedules named jobs that repeat; a name may be scheduled only once until it is cancelled.
 */
public interface IpmJobScheduler {

  /**
   * Runs a one-off task, not registered under any job name.
   */
  Future<?> submit(final Runnable task);

  <V> Future<V> submit(Callable<V> task);

  /**
   * Schedule a job for an interval.
   * 
   * @param jobName
   *          identifier of job
   * @param jobRunnable
   *          job to run
   * @param interval
   *          provides the amount of time between job invocations
   * @return true when the job was scheduled
   */
  boolean scheduleInterval(final String jobName, final Runnable jobRunnable,
      final PmInterval interval);

  /**
   * Schedule a job for an interval.
   * 
   * @param jobName
   *          identifier of job
   * @param jobRunnable
   *          job to run
   * @param interval
   *          provides the amount of time between job invocations
   * @return true when the job was scheduled
   */
  boolean scheduleInterval(final String jobName, final Runnable jobRunnable,
      final long interval, final TimeUnit timeUnit);

  /**
   * Schedule a job to be executed once each 24 hours at the specified hour.
   * 
   * @param jobName
   *          identifier of job
   * @param jobRunnable
   *          job to run
   * @param hour
   *          hour at which to execute
   * @return true when the job was scheduled
   */
  boolean scheduleAbsolute(final String jobName, final Runnable jobRunnable,
      final int hour);

  /**
   * Indicates that the named job is scheduled.
   * 
   * @param jobName
   *          job to query
   * @return true when job scheduled
   */
  boolean isScheduled(final String jobName);

  /**
   * Cancels the named job.
   * 
   * @param jobName
   *          the job to cancel
   * @param interruptIfRunning
   *          true when the job should be interrupted
   */
  void cancel(final String jobName, final boolean interruptIfRunning);

}
