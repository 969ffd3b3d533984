package com.tibco.pvm.bpel.msg.util;

/**
 * Keeps track of an initializer, so it can be recovered
 * when the initializer task restarts.
 *
 */
public interface PmBpelMsgTracker {

  /**
   * Returns the id of this tracked message.
   *
   * @return the tracked message id
   */
  public long getId();

  /**
   * Returns the process instance id that received
   * this message.
   * @return the process instance id
   */
  public long getProcessId();

  /**
   * Returns the correlation set used for this
   * message.
   * @return the correlation set
   */
  public long getEvalCorrelationSetsId();

  /**
   * Returns the correlation data used for this
   * message.
   * @return the data that was used in conjunction with correlation
   */
  public String getEvalCorrelationData();

  /**
   * Returns the operation ID of the initializer for
   * this operation.
   * @return the operation id of the initializer
   */
  public long getOperationId();

}
