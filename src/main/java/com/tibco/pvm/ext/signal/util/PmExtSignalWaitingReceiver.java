/*
 * Getters for a receiver waiting on a signal definition within a process; the task id and
 * correlation string resolve through a PmContext, while the plain ids do not.
 */
package com.tibco.pvm.ext.signal.util;

import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.session.PmContext;

public interface PmExtSignalWaitingReceiver {
    public String getEvalCorrelationData(PmContext pmCtx);

    public long getTaskId();

    public PmId getTaskPmId(PmContext pmCtx);

    public long getProcessId();

    public long getEvalCorrelationSetsId();

    public long getSignalDefId();

    public long getId();

}
