/*
 * Describes a receiver waiting for a message: its operation, its correlation set id and data, its
 * engine, and the process and task it belongs to. The URI prefix is read from the context's object
 * finder at construction. getTaskId combines that prefix with the process and task ids into one of
 * two id kinds depending on isDef, and getTask looks the in-memory task up on each call.
 */
package com.tibco.pvm.bpel.im.msg.util;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.msg.util.PmBpelWaitingReceiver;
import com.tibco.pvm.im.util.id.ImCtrlId;
import com.tibco.pvm.infra.api.id.IpmDefInfo;
import com.tibco.pvm.infra.api.impl.id.IpmDefInfoImpl;
import com.tibco.pvm.infra.api.impl.id.IpmIdDefCtrlImpl;

public class ImBpelWaitingReceiverImpl implements PmBpelWaitingReceiver {

    /**
     * The id stays boxed, so getId throws a NullPointerException when it is null; operationId and
     * evalCorrelationSetsId behave the same in their getters.
     */
    private final Long id;
    private final Long operationId;
    private final Long evalCorrelationSetsId;
    private final String evalCorrelationSetsData;
    private final boolean isDef;
    private final long processId;
    private final long taskId;
    private final int engineId;
    private final String uriPrefix;
    /**
     * The constructor's context is kept so that getTask uses its object finder later, whatever
     * context the caller holds then.
     */
    private final PmContext context;
    private PmTask task;

    public ImBpelWaitingReceiverImpl(PmContext context, Long id,
            Long operationId, boolean isDef, long processId, long taskId,
            int engineId, Long evalCorrelationId, String data) {
        this.context = context;
        // The prefix is read once, so every id built by getTaskId uses the prefix from
        // construction time.
        this.uriPrefix = context.getObjectFinder().getUriPrefix();
        this.id = id;
        this.operationId = operationId;
        this.isDef = isDef;
        this.processId = processId;
        this.taskId = taskId;
        this.engineId = engineId;
        this.evalCorrelationSetsId = evalCorrelationId;
        this.evalCorrelationSetsData = data;
    }

    public long getId() {
        return id;
    }

    public boolean isDef() {
        return isDef;
    }

    @Override
    public long getOperationId() {
        return operationId;
    }

    @Override
    public long getEvalCorrelationSetsId() {
        return this.evalCorrelationSetsId;
    }

    public String getEvalCorrelationSetsData(PmContext pmContext) {
        return this.evalCorrelationSetsData;
    }

    public PmTask getTask() {
        // Each call does a new IN_MEMORY lookup and caches nothing.
        return context.getObjectFinder().findTask(PmExecMode.IN_MEMORY, processId, taskId);
    }

    @Override
    public PmId getTaskId() {

        // For a definition, the id is built from definition info holding processId, taskId, a zero
        // short and the TASK space, with taskId given again; otherwise it is a control id built
        // from the prefix, TASK, processId and taskId.
        if (isDef) {
            IpmDefInfo defInfo = new IpmDefInfoImpl(processId, taskId, (short) 0, PmObjectSpace.TASK);
            return new IpmIdDefCtrlImpl(uriPrefix, defInfo, taskId);
        }
        return new ImCtrlId(uriPrefix, PmObjectSpace.TASK, processId, taskId);
    }

    @Override
    public int getEngineId() {
        return engineId;
    }
}
