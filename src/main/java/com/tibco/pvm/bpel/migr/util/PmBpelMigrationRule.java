package com.tibco.pvm.bpel.migr.util;

import com.tibco.pvm.api.PmTask;

import java.util.Date;

/**
 * Defines a way to migrate a job from a fromTask to a toTask.
 *
 */
public interface PmBpelMigrationRule {
  /**
   * Returns the from task of this alarm task migration rule
   *
   * @return from task of this migration rule
   */
  public PmTask getFromTask();

  /**
   * Returns the to task of this alarm task migration rule
   *
   * @return to task of this migration rule
   */
  public PmTask getToTask();

   /**
   * Returns the creation time of this migration rule.
   *
   * @return creation time of this migration rule
   */
  public Date getCreationTime();

   /**
   * Returns the description of this alarm task migration rule
   *
   * @return description of this alarm task migration rule
   */
  public String getDescription();
}
