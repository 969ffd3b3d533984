/*
 * Holds a pending message: ids for its partner operation, correlation sets and message content,
 * correlation data, an expiration date that can be changed later, and a context reference. The
 * first constructor takes a live context object and stamps the creation time as now. The second
 * restores a stored creation time and serialized context bytes, which getContextRef turns into an
 * object on first use and then drops.
 */
package com.tibco.pvm.bpel.im.msg.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.msg.util.PmBpelPendingMessage;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.util.Arrays;
import java.util.Date;

/**
 * Pending message implementation.
 */
public class ImBpelPendingMessageImpl implements PmBpelPendingMessage {

    /**
     * A null id throws a NullPointerException in either constructor when it is unboxed into this
     * field.
     */
    private final long id;
    /**
     * These ids stay boxed, so a null only fails later, when a long getter unboxes it.
     */
    private final Long partnerOpId;
    private final Long evalCorrelationSetsId;
    private final Long messageId;
    private final Date creationTime;
    private final String evalCorrelationData;
    private Object contextRef;
    private Date expirationDate;

    /**
     * Serialized context kept only until getContextRef deserializes it.
     */
    private byte[] contextRefBytes;

    public ImBpelPendingMessageImpl(Long id, Long partnerOpId, Long evalCorrelationSetsId, Long messageId, Date expirationDate,
            Object contextRef, String evalCorrelationData) {
        this.id = id;
        this.partnerOpId = partnerOpId;
        this.evalCorrelationSetsId = evalCorrelationSetsId;
        this.messageId = messageId;
        this.contextRef = contextRef;
        this.expirationDate = expirationDate;
        // The creation time is the moment of construction, not a value from the caller.
        this.creationTime = new Date();
        this.evalCorrelationData = evalCorrelationData;
    }

    public ImBpelPendingMessageImpl(Long id, Long partnerOpId, Long evalCorrelationSetsId, Long messageId,
            Date creationTime, Date expirationDate, byte[] contextRefBytes,
            String evalCorrelationData) {
        this.id = id;
        this.partnerOpId = partnerOpId;
        this.evalCorrelationSetsId = evalCorrelationSetsId;
        this.messageId = messageId;
        this.contextRefBytes = contextRefBytes;
        this.expirationDate = expirationDate;
        this.creationTime = creationTime;
        this.evalCorrelationData = evalCorrelationData;
    }

    public Object getContextRef(PmContext pmContext) {
        // Deserializes at most once: the bytes are cleared afterwards, so if getObjectValue
        // returns null, later calls also return null without trying again.
        if (contextRef == null && contextRefBytes != null) {
            contextRef = PmSerializationUtil.getObjectValue(pmContext, contextRefBytes);
            contextRefBytes = null;
        }
        return contextRef;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getPartnerOpId() {
        return partnerOpId;
    }

    @Override
    public long getEvalCorrelationSetsId() {
        return evalCorrelationSetsId;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    @Deprecated
    public long getMessageId() {
        // Returns the same value as getMessageContentId.
        return messageId;
    }

    @Override
    public long getMessageContentId() {
        return messageId;
    }

    @Override
    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        // Expiration is the only field a caller can change after construction.
        this.expirationDate = expirationDate;
    }

    @Override
    public String getEvalCorrelationData(PmContext pmContext) {
        return this.evalCorrelationData;
    }

    @Override
    public String toString() {
        // Before deserialization this shows contextRef=null with the bytes, and afterwards it
        // shows the object with contextRefBytes=null.
        return "ImBpelPendingMessageImpl{" +
                "id=" + id +
                ", partnerOpId=" + partnerOpId +
                ", evalCorrelationId=" + evalCorrelationSetsId +
                ", messageId=" + messageId +
                ", creationTime=" + creationTime +
                ", data='" + evalCorrelationData + '\'' +
                ", contextRef=" + contextRef +
                ", expirationDate=" + expirationDate +
                ", contextRefBytes=" + Arrays.toString(contextRefBytes) +
                '}';
    }
}
