package com.tibco.pvm.bpel.msg;

import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.bpel.msg.util.PmBpelMessageContent;
import com.tibco.pvm.bpel.msg.util.PmBpelPendingMessage;

/**
 * Pending Message event call backs.
 *
 */
public interface PmPendingMsgCallback
{
  /**
   * Cleanup pending messages.
   *
   * Various pending messages callback implementations will be able to delete 
   * the associated message content.
   * @param pendingMessage PmBpelPendingMessages
   */
  public void expiredMessage(PmBpelPendingMessage pendingMessage);
  
  /**
   * Notify waiting receivers.
   * 
   * @param message PmBpelMessageContent
   */
  public void notifyWaitingReceiver(PmBpelMessageContent message);
  
  /**
   * This is to return the correlation data 
   * (the contents of the initialize operation.)
   * 
   * @return String
   */
  public String getEvalCorrelationData(PmBpelPendingMessage pendingMessage, PmTask task, boolean separator);
}
