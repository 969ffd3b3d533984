/*
 * Background job that expires pending messages. When the engine allows background work, it gets
 * the message service and requires a registered callback. It then pulls one expired message at a
 * time and passes it to the callback until none is left, logging how many it handled.
 */
package com.tibco.pvm.bpel.im.msg.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.im.msg.service.ImBpelMsgServiceImpl;
import com.tibco.pvm.bpel.msg.PmBpelMsgService;
import com.tibco.pvm.bpel.msg.PmBpelMsgServiceManager;
import com.tibco.pvm.bpel.msg.PmPendingMsgCallback;
import com.tibco.pvm.bpel.msg.util.PmBpelPendingMessage;
import com.tibco.pvm.infra.system.engine.IpmEngineUtil;
import com.tibco.pvm.infra.util.block.IpmRunnable;

import org.slf4j.Logger;

/**
 * Background task to process Pending Messages
 */
public class ImBpelPendingMsgProcessor implements IpmRunnable<Object> {

    /**
     * Assigned at the start of every run and read by processExpiredMessage, so that method works
     * only after run has set it.
     */
    private PmBpelMsgService messageService;

    @Override
    public Object run(PmContext pmContext) {
        if (!IpmEngineUtil.okToPerformBgJob(pmContext)) {
            return null;
        }

        Logger logger = pmContext.getSysContext().getLogger();
        this.messageService = PmBpelMsgServiceManager.getMessageService(pmContext);

        PmPendingMsgCallback pendingMsgCallback = messageService.getRegisteredCallback();
        // With no callback registered nothing is expired, and the messages stay pending until a
        // later run finds one.
        if (pendingMsgCallback == null) {
            logger.warn("BpelPendingMsgProcessor: Callback not registered, pending messages will not expire");
            return null;
        }

        Boolean processed;
        int count = 0;
        // Example: with three expired messages the callback runs three times, the fourth call
        // returns false, and count ends at 3.
        while ((processed = processExpiredMessage(pendingMsgCallback)) != null && processed) {
            ++count;
        }
        logger.debug(String.format("BpelPendingMsgProcessor: Finished processing %s expired Pending Messages", count));
        return null;
    }

    /**
     * Gets first expired pending message and expires it.
     *
     * @param pendingMsgCallback Callback to execute when a pending message expires
     * @return Whether the pending message was found and processed
     */
    private boolean processExpiredMessage(PmPendingMsgCallback pendingMsgCallback) {
        // The cast requires the message service to be ImBpelMsgServiceImpl, or it throws a
        // ClassCastException.
        PmBpelPendingMessage pendingMessage = ((ImBpelMsgServiceImpl) messageService).getExpiredMessage();
        if (pendingMessage == null) {
            return false;
        }
        pendingMsgCallback.expiredMessage(pendingMessage);
        return true;
    }
}
