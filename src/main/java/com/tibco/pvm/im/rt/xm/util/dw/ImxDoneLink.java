/*
 * Wraps a compiled link as a finished link of an instance process, forwarding link endpoint and
 * link class lookups to the compiled link on top of the shared done-control behaviour.
 */
package com.tibco.pvm.im.rt.xm.util.dw;

import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.xm.ImxInstProcess;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;

public class ImxDoneLink extends ImxDoneControl<IpmCompiledLink> implements PmLink 
{
    protected ImxDoneLink(ImxInstProcess process, IpmCompiledLink prototype)
    {
        super(process, prototype);
    }

    public PmTask getFromTask(PmContext context)
    {
        return m_prototype.getFromTask(context);
    }

    public PmTask getToTask(PmContext context)
    {
        return m_prototype.getToTask(context);
    }
    
    /**
     * Both multiplicity checks are fixed false, not taken from the prototype.
     */
    public boolean mayHaveMultipleSuccessors(PmContext context)
    {
        return false;
    }
    
    public boolean mayHaveMultiplePredecessors(PmContext context)
    {
        return false;
    }

    public PmLinkClass getLinkClass()
    {
        return m_prototype.getLinkClass();
    }

    /**
     * Returns the wrapped compiled link itself, whereas the task wrapper asks its compiled task
     * for that task's own prototype.
     */
    @Override
    public PmLink getPrototype(PmContext context)
    {
        return m_prototype;
    }
}
