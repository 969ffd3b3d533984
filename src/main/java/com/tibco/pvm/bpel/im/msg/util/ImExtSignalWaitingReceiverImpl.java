/*
 * Holds one waiting receiver: its id, the process and task that wait, the signal definition they
 * wait for and the correlation data to match. Every field is final and set only in the
 * constructor.
 */
package com.tibco.pvm.bpel.im.msg.util;

import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.ext.signal.util.PmExtSignalWaitingReceiver;

/**
 * A task of a process waiting for a signal of one definition. No correlation set id is given when
 * the receiver is created, so it is 0.
 */
public class ImExtSignalWaitingReceiverImpl implements PmExtSignalWaitingReceiver {

    private final long id;
    private final long processId;
    private final long signalDefId;
    private final PmId taskId;
    private final String evalCorrelationData;

    public ImExtSignalWaitingReceiverImpl(long id, long processId, long signalDefId, PmId taskId,
            String evalCorrelationData) {
        this.id = id;
        this.processId = processId;
        this.signalDefId = signalDefId;
        this.taskId = taskId;
        this.evalCorrelationData = evalCorrelationData;
    }

    @Override
    public String getEvalCorrelationData(PmContext pmCtx) {
        return evalCorrelationData;
    }

    @Override
    public long getTaskId() {
        // Derived from the stored PmId on each call, so a receiver built with a null task id
        // throws a NullPointerException here.
        return taskId.getPrimaryId();
    }

    @Override
    public PmId getTaskPmId(PmContext pmCtx) {
        // Returns the stored PmId object itself, not a copy.
        return taskId;
    }

    @Override
    public long getProcessId() {
        return processId;
    }

    @Override
    public long getEvalCorrelationSetsId() {
        return 0;
    }

    @Override
    public long getSignalDefId() {
        return signalDefId;
    }

    @Override
    public long getId() {
        return id;
    }
}
