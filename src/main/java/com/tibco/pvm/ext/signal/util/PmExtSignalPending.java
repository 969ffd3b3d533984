/*
 * Getters for a pending signal; the payload and correlation string need a PmContext, while the
 * dates and ids do not.
 */
package com.tibco.pvm.ext.signal.util;

import com.tibco.pvm.api.session.PmContext;

import java.util.Date;

public interface PmExtSignalPending {

    Object getSignal(PmContext pmCtx);

    String getEvalCorrelationData(PmContext pmCtx);

    Date getExpirationDate();

    Date getCreationTime();

    long getEvalCorrelationId();

    long getSignalDefId();

    long getId();
}
