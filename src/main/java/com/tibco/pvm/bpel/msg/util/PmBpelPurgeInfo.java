package com.tibco.pvm.bpel.msg.util;

/**
 * Whether an object is marked for purge.
 *
 */
public interface PmBpelPurgeInfo {
  /**
   * Returns whether this object is marked for purge.
   *
   * @return true if marked for purge
   */
  public boolean isMarkedForPurge();

  /**
   * Returns the purge duration.
   *
   * @return the duration
   */
  public String getDuration();

}
