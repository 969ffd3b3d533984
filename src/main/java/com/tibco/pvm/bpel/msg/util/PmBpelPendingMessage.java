package com.tibco.pvm.bpel.msg.util;

import com.tibco.pvm.api.session.PmContext;

import java.util.Date;

/**
 * Information on pending messages.
 *
 */
@SuppressWarnings("deprecation")
public interface PmBpelPendingMessage {

  /**
   * Returns the id of this pending message.
   *
   * @return the pending message id
   */
  public long getId();

  /**
   * Returns the partner op id.
   *
   * @return the id of the partner op
   */
  public long getPartnerOpId();

  /**
   * Returns the corresponding correlation
   * set id.
   *
   * @return the correlation set id
   */
  public long getEvalCorrelationSetsId();

  /**
   * Returns the creation time of this pending message.
   *
   * @return creation time of this pending message
   */
  public Date getCreationTime();

  /**
   * Return the message.
   *
   * @deprecated need a way to call this as well as the PmxMessageTable
   * @return the message id
   */
  @Deprecated
  public long getMessageId();

  /**
   * Returns message content id.
   *
   * @return long message content id
   */
  public long getMessageContentId();

  /**
   * Returns the optional context reference. This is used as a way to
   * pass a Conductor object.
   *
   * @param context context
   * @return return an opaque object that is optionally used to continue
   * processing for multi-phase pending messages.
   */
  public Object getContextRef(PmContext context);

  /**
   * Returns the expiration date of this pending message.
   *
   * @return expiration date of this pending message
   */
  public Date getExpirationDate();

  /**
   * Sets the expiration date of this pending message.
   *
   * @param date expiration date of this pending message
   */
  public void setExpirationDate(Date date);

 /**
  *
  * @param context
  * @return optional for getting correlation data
  */
  public String getEvalCorrelationData(PmContext context);
}
