/*
 * Background job that retries unclaimed messages by taking them from the database message service
 * and passing each to the registered callback's notifyWaitingReceiver. One run handles at most
 * maxCount messages and stops early when the service returns none. Nothing happens when background
 * jobs are not allowed or no callback is registered.
 */
package com.tibco.pvm.bpel.im.db.msg.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.im.db.msg.ImDbBpelMsgServiceImpl;
import com.tibco.pvm.bpel.msg.PmBpelMsgService;
import com.tibco.pvm.bpel.msg.PmBpelMsgServiceManager;
import com.tibco.pvm.bpel.msg.PmPendingMsgCallback;
import com.tibco.pvm.bpel.msg.util.PmBpelMessageContent;
import com.tibco.pvm.infra.system.engine.IpmEngineUtil;
import com.tibco.pvm.infra.util.block.IpmRunnable;

import org.slf4j.Logger;

public class ImDbBpelUnclaimedMsgProcessor 
  implements IpmRunnable<Void> {
  
  private final int maxCount;
  
  public ImDbBpelUnclaimedMsgProcessor(int maxCnt) {
    maxCount = maxCnt;
  }

  public Void run(PmContext context) {
    if (!IpmEngineUtil.okToPerformBgJob(context)) {
      return null;
    }

    Logger log = context.getSysContext().getLogger();
    PmBpelMsgService svc = PmBpelMsgServiceManager.getMessageService(context);
    PmPendingMsgCallback pmc = svc.getRegisteredCallback();
    if (pmc == null) {
      log.warn("PmPendingMsgCallback not registered, " +
               "will not process unclaimed messages");
      return null;
    }
    
    // This cast, and the one in the loop, require the message service to be
    // ImDbBpelMsgServiceImpl.
    long total = ((ImDbBpelMsgServiceImpl)svc).getRetryMsgCnt(context);
    log.debug(String.format("BpelUnclaimedMsgProcessor: Processing unclaimed Messages " +
        "[%s unclaimed]", total));
    
    if (total > 0) {
      int cnt = 0;
      // The loop stops at whichever comes first: maxCount, the retry count read above, or a null
      // message. For example, a maxCount of 50 with 120 retries pending handles 50 and leaves the
      // rest for later runs. A maxCount of zero or less handles none.
      for (; cnt < maxCount && cnt < total; cnt++) {
        PmBpelMessageContent msg = ((ImDbBpelMsgServiceImpl)svc).getMessageForRetry(context);
        if(msg==null) {
          break;
        }
        pmc.notifyWaitingReceiver(msg);
      }
      
      log.debug(String.format("BpelUnclaimedMsgProcessor: " +
                              "Finished processing %s unclaimed Pending Messages",
                              cnt));
    }
    
    return null;
  }
}
