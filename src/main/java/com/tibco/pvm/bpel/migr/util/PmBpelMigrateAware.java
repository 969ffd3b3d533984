package com.tibco.pvm.bpel.migr.util;

import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;

/**
 * Provides callback to migrate a task to a new task.
 *
 */
public interface PmBpelMigrateAware {
  /**
   * Event code for onMigrate.
   */
  public static final int MIGRATE_EVENT_CODE = 51;

  /**
   * Called when a task needs to be migrated to a new task.
   * <p>
   * If the task references a job definition no longer supported
   * in the job definition "toTask", then this is a signal
   * that the task should be re-scheduled.
   * onMigrate is called after the job scheduling infrastructure
   * updates the alarm.
   *
   * @param context context
   * @param fromTask task that was scheduled
   * @param toTask task that should be executed instead
   * @param data data associated with alarm
   */
  public void onMigrate(PmContext context, PmTask fromTask, PmTask toTask, Object data);


}
