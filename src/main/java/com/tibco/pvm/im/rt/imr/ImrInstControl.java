package com.tibco.pvm.im.rt.imr;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.mi.IpmToken;

/**
 * Runtime-side view of a task or link instance held in memory by its owning process.
 */
public interface ImrInstControl
    extends PmControl
{
    /**
     * Returns -1 when the control has no parent task.
     */
    long getParentId();

    void setToken(IpmToken token);

    ImrInstProcess getProcess();

    boolean isProxy();

    /**
     * Restores references that are not written out (process, parent, tokens); must be called after
     * the object is read back and before it is used.
     */
    void finalizeDeserialization(PmContext ctx, ImrInstProcess process);

    PmControl getPsEnteredBy();

    /**
    *  Allow any manipulation of self in preparation for serialization.
    *
    * @param context - the current execution PmContext
     */
    public void prepForSerialization(PmContext context);
}
