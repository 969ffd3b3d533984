/*
 * Short priority constants for life cycle actions: RESUME and RESTART share 1500, and CANCEL and
 * COMPLETE share 2500.
 */
package com.tibco.pvm.infra.api.util.lifecycle;

public interface IpmLifeCyclePriority
{
  short START = 1100;
  short RESUME = 1500;
  short RESTART = 1500;
  short SUSPEND = 2000;
  short CANCEL = 2500;
  short COMPLETE = 2500;
  short HALT = 2750;
  short FAIL = 3000;
  short FINALIZE_ING = 4000;
  short FINALIZE = 5000;
}
