package com.tibco.pvm.bpel.msg.util;

import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;

/**
 * This class stores information about the correlation
 * groups that are associated with a Receive when it
 * has a start operation.  When the number of correlation keys
 * used is small, this list is usually empty, since there are
 * few ways to correlate onMessages with instances.
 * <br><br>
 * grouped by process definition
 */
public interface PmBpelReceiveStarter {

  /**
   * Returns the id of this receive starter.
   *
   * @return receive starter id
   */
  public long getId();

  /**
   * Returns the service id that is part of this starter.
   * @return service id
   */
  public long getServiceId();

  /**
   * Returns the correlation group.
   *
   * @return correlation df group
   */
  public Long getEvalCorrelationId();

  /**
   * Returns the correlation data used to identify the starter.
   *
   * @param context context
   * @return the correlation data uniquely identifying a receive starter
   */
  public String getEvalCorrelationData(PmContext context);

  /**
   * Returns the process definition associated with this
   * starter.
   *
   * @param context context
   * @return process definition associated with this starter
   */
  public PmProcessDefinition getProcessDefinition(PmContext context);

  /**
   * Returns the process instance associated with this
   * starter.
   *
   * @param context context
   * @return process instance associated with this starter
   */
  public PmProcessInstance getProcessInstance(PmContext context);
}
