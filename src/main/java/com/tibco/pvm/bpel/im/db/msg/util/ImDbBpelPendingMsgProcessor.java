/*
 * Background job that expires pending messages by fetching expired messages one at a time from the
 * database message service and handing each to the registered callback. Without a callback it logs
 * a warning and returns. The count read first only decides whether the loop starts and feeds the
 * log.
 */
package com.tibco.pvm.bpel.im.db.msg.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.im.db.msg.ImDbBpelMsgServiceImpl;
import com.tibco.pvm.bpel.msg.PmBpelMsgServiceManager;
import com.tibco.pvm.bpel.msg.PmPendingMsgCallback;
import com.tibco.pvm.bpel.msg.util.PmBpelPendingMessage;
import com.tibco.pvm.infra.system.engine.IpmEngineUtil;
import com.tibco.pvm.infra.util.block.IpmRunnable;

import org.slf4j.Logger;

public class ImDbBpelPendingMsgProcessor
  implements IpmRunnable<Void> {

  public Void run(PmContext ctx) {
    if(!IpmEngineUtil.okToPerformBgJob(ctx)) {
      return null;
    }
    Logger log = ctx.getSysContext().getLogger();
    ImDbBpelMsgServiceImpl svc = 
      (ImDbBpelMsgServiceImpl)PmBpelMsgServiceManager.getMessageService(ctx);
    PmPendingMsgCallback cb = svc.getRegisteredCallback();
    // Without a callback, expired messages are left where they are and nothing is fetched from the
    // service.
    if(cb==null) {
      log.warn("BpelPendingMsgProcessor: "+
               "Callback not registered, "+
               "pending messages will not expire");
      return null;
    }
    long cnt = svc.getExpiredMsgCnt();
    log.debug(String.format("BpelPendingMsgProcessor: "+
                            "Processing expired Pending Messages [%s expired]",
                            cnt));
    if(cnt>0) {
      int i = 0;
      // The loop ends only when getExpiredMessage returns null, so it can handle more or fewer
      // messages than the count read above. The value of i reports how many were actually given to
      // the callback.
      while(true) {
        PmBpelPendingMessage msg = svc.getExpiredMessage(ctx);
        if(msg==null) {
          break;
        }
        i++;
        cb.expiredMessage(msg);
      }
      log.debug(String.format("BpelPendingMsgProcessor: "+
                              "Finished processing %s expired Pending Messages",
                              i));
    }
    return null;
  }

}
