package com.tibco.pvm.bpel.msg.util;

import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;

/**
 * The waiting receiver object.
 */
@SuppressWarnings("deprecation")
public interface PmBpelWaitingReceiver {

  /**
   * Returns the id of this waiting receiver.
   *
   * @return waiting receiver id
   */
  public long getId();

  /**
   * whether this receiver is associated with a definition or instance
   *
   * @return true if on definition
   */
  public boolean isDef();

  /**
   * Returns the receive task for this
   * waiting receiver.
   * @return receive task for this waiting receiver
   *
   * @deprecated replace this call with getTaskId
   */
  @Deprecated
  public PmTask getTask();

  /**
   * Returns the id of the receive task for
   * this receiver.
   * @return receive task id for this waiting receiver
   */
  public PmId getTaskId();

  /**
   * Returns the engine id for the receiver.
   *
   * @return the PmEngine's id
   */
  public int getEngineId();

  /**
   * Returns the correlation set id for this
   * waiting receiver.
   * @return correlation set id for this waiting receiver
   */
  public long getEvalCorrelationSetsId();

  /**
   * Returns the correlation data passed from
   * the sender corresponding to this
   * data.  This is only meaningful when the
   * receiver has a correlation set.
   * @param context context
   * @return the correlation data
   */
  public String getEvalCorrelationSetsData(PmContext context);

  /**
   * Returns the operation ID of the receive for
   * this operation.
   * @return the operation id of the initializer
   */
  public long getOperationId();

}
