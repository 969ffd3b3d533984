/*
 * Holds a partner operation as an id, an operation name, a service id and, only through the
 * deprecated constructor, a partner name.
 */
package com.tibco.pvm.bpel.im.msg.util;

import com.tibco.pvm.bpel.msg.util.PmBpelPartnerOp;

public class ImBpelPartnerOpImpl implements PmBpelPartnerOp {

    private Long id;
    private Long serviceId;
    private String partnerName, operationName;

    @Deprecated
    public ImBpelPartnerOpImpl(Long id, String operationName, String partnerName, Long serviceId) {
        this.id = id;
        this.operationName = operationName;
        this.partnerName = partnerName;
        this.serviceId = serviceId;
    }

    public ImBpelPartnerOpImpl(Long id, String operationName, Long serviceId) {
        this.id = id;
        this.operationName = operationName;
        this.serviceId = serviceId;
    }

    /**
     * The boxed id is unboxed on return, so a null id throws a NullPointerException here rather
     * than at construction.
     */
    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getServiceId() {
        // A null serviceId likewise throws a NullPointerException when it is unboxed here.
        return serviceId;
    }

    public String getPartnerName() {
        // Returns null when the three-argument constructor was used.
        return partnerName;
    }

    @Override
    public String getOperationName() {
        return operationName;
    }
}
