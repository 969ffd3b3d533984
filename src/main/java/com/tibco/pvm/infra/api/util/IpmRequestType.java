package com.tibco.pvm.infra.api.util;

/**
 * Short request-kind codes. 0 is no-op, 101 to 115 are job lifecycle, 120 and 121 are resource
 * allocation, then 130 checkpoint, 140 lock wait and 150 receiver notification.
 */
public abstract interface IpmRequestType
{
  public static final short NO_OP = 0;
  public static final short JOB_START = 101;
  public static final short JOB_RESUME_RECOVERY = 102;
  public static final short JOB_RESUME = 103;
  public static final short JOB_FINALIZE = 110;
  public static final short JOB_MODULE_NOT_READY = 115;
  public static final short RES_ALLOCATED = 120;
  public static final short RES_CHKPTS_ALLOCATED = 121;
  public static final short CHECKPOINT = 130;
  public static final short WAIT_LOCK = 140;
  public static final short NOTIFY_WAITING_RECEIVER = 150;
}
