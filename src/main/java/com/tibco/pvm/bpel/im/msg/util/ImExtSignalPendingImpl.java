/*
 * Holds one pending signal as it was raised: its id, its definition, the correlation id and data
 * it was evaluated with, the signal payload and its expiration date. Every field is final, so an
 * instance cannot change after construction.
 */
package com.tibco.pvm.bpel.im.msg.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.ext.signal.util.PmExtSignalPending;

import java.util.Date;

/**
 * Pending signal: a signal raised while no receiver waited for it. Creation time is set to now.
 */
public class ImExtSignalPendingImpl implements PmExtSignalPending {

    private final long id;
    private final long signalDefId;
    private final long evalCorrelationId;
    private final String evalCorrelationData;
    private final Object signal;
    /**
     * Kept exactly as given; nothing here compares it with the creation time or checks that it
     * lies in the future.
     */
    private final Date expirationDate;
    private final Date creationTime;

    public ImExtSignalPendingImpl(long id, long signalDefId, long evalCorrelationId, String evalCorrelationData,
            Object signal, Date expirationDate) {
        this.id = id;
        this.signalDefId = signalDefId;
        this.evalCorrelationId = evalCorrelationId;
        this.evalCorrelationData = evalCorrelationData;
        this.signal = signal;
        this.expirationDate = expirationDate;
        // Taken from the system clock rather than passed in, so two objects built from the same
        // arguments at different moments have different creation times.
        this.creationTime = new Date();
    }

    @Override
    public Object getSignal(PmContext pmCtx) {
        return signal;
    }

    @Override
    public String getEvalCorrelationData(PmContext pmCtx) {
        return evalCorrelationData;
    }

    @Override
    public Date getExpirationDate() {
        return expirationDate;
    }

    @Override
    public Date getCreationTime() {
        return creationTime;
    }

    @Override
    public long getEvalCorrelationId() {
        return evalCorrelationId;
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
