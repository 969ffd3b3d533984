package com.tibco.pvm.bpel.msg.util;

/**
 * Partner Operation.
 */
public interface PmBpelPartnerOp {

  /**
   * Returns the id of this partner operation.
   *
   * @return the partner op id
   */
  public long getId();

  /**
   * Returns the service id.
   *
   * @return the unique service id
   */
  public long getServiceId();

  /**
   * Returns the partner name for this operation.
   *
   * @return the partner name (which is stored as the service id)
   * @deprecated replace with getServiceId(), and this call
   * will return the string representation of the value.
   */
  @Deprecated
  public String getPartnerName();

  /**
   * Returns the operation name for this receive operation.
   *
   * @return the operation name for this partner operation
   */
  public String getOperationName();

}
