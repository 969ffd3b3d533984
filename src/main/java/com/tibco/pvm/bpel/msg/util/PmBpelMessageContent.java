package com.tibco.pvm.bpel.msg.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.message.PmxWSDLMessage;

/**
 * Get message.
 *
 */
public interface PmBpelMessageContent {
  /**
   * Returns the message id.
   *
   * @return the id
   */
  public long getId();

  /**
   * To get message content.
   *
   * @param context context
   * @return PmxWSDLMessage
   */
  public PmxWSDLMessage getMessage(PmContext context);

  /**
   * To get message content string.
   *
   * @param context context
   * @return String
   */
  public String getMsgString(PmContext context);
}
