/*
 * Presents a finished task of a process instance by forwarding task structure calls to the
 * compiled task, on top of the fixed done-state answers from the shared base. Forwarded calls
 * cover the prototype, direct and linked successors and predecessors, child and boundary tasks,
 * child links, block settings and creation of children. The transaction requirement is reported as
 * false and setting it is dropped. Instantiate does nothing.
 */
package com.tibco.pvm.im.rt.xm.util.dw;

import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmTaskClass;
import com.tibco.pvm.im.rt.xm.ImxInstProcess;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;

import java.util.List;

public class ImxDoneTask extends ImxDoneControl<IpmCompiledTask> implements PmTask 
{
    public ImxDoneTask(ImxInstProcess process, IpmCompiledTask prototype)
    {
        super(process, prototype);
    }

    /**
     * Asks the compiled task for its prototype instead of returning the compiled task, unlike the
     * link wrapper.
     */
    @Override
    public PmTask getPrototype(PmContext context)
    {
        return m_prototype.getPrototype(context);
    }

    public void enableRunChildrenInBlock(PmContext context, boolean enable)
    {
        m_prototype.enableRunChildrenInBlock(context, enable);
    }
    
    @Override
    public boolean runChildrenInBlock(PmContext context)
    {
        return m_prototype.runChildrenInBlock(context);
    }

    public void scheduleModelEventStartBlock(PmContext context, PmModelEvent event)
    {
        m_prototype.scheduleModelEventStartBlock(context, event);
    }

    /**
     * Fixed false; setXARequired below discards its argument, so this answer never changes.
     */
    public boolean isXARequired(PmContext context)
    {
        return false;
    }

    public void setXARequired(PmContext context, boolean required)
    {
        // ignore
    }

    @Override
    public PmTaskClass getTaskClass()
    {
        return m_prototype.getTaskClass();
    }

    /**
     * The successor is stored on the compiled task, and getDirectSuccessor reads it back from
     * there, not from the wrapper.
     */
    public void setDirectSuccessor(PmContext context, PmTask successorTask)
    {
        m_prototype.setDirectSuccessor(context, successorTask);
    }

    @Override
    public PmTask getDirectSuccessor(PmContext context)
    {
        return m_prototype.getDirectSuccessor(context);
    }

    public PmTask getDirectPredecessor(PmContext context)
    {
        return m_prototype.getDirectPredecessor(context);
    }

    @Override
    public List<PmLink> getSuccessorLinks(PmContext context)
    {
        return m_prototype.getSuccessorLinks(context);
    }

    @Override
    public List<PmLink> getPredecessorLinks(PmContext context)
    {
        return m_prototype.getPredecessorLinks(context);
    }

    /**
     * Child creation is handled by the compiled task and its result is returned unchanged; the
     * wrapper keeps no record of the new child.
     */
    public PmTask createChildTask(PmContext context, PmObjectType taskType, String name, PmTaskClass taskClass)
    {
        return m_prototype.createChildTask(context, taskType, name, taskClass);
    }

    @Override
    public List<PmTask> getChildTasks(PmContext context, Short tag)
    {
        return m_prototype.getChildTasks(context, tag);
    }

    public PmLink createChildLink(PmContext context, PmObjectType linkType, String name, PmTask fromTask, PmTask toTask, PmLinkClass linkClass)
    {
        return m_prototype.createChildLink(context, linkType, name, fromTask, toTask, linkClass);
    }

    @Override
    public List<PmLink> getChildLinks(PmContext context, Short tag)
    {
        return m_prototype.getChildLinks(context, tag);
    }

    @Override
    public boolean hasChildTasks(PmContext context)
    {
        return m_prototype.hasChildTasks(context);
    }

    @Override
    public List<PmTask> getBoundaryChildTasks(PmContext context,BoundaryType boundaryType, Short tag)
    {
        return m_prototype.getBoundaryChildTasks(context,boundaryType,tag);
    }

    /**
     * Reset is forwarded to the compiled task while instantiate below does nothing; either way the
     * wrapper's own status and state stay at their fixed done values.
     */
    public void reset(PmContext context)
    {
        m_prototype.reset(context);
    }

    public void instantiate(PmContext context)
    {
        // ignore
    }

    /**
     * The overloads without a class argument forward to the compiled task's matching overloads, so
     * the defaulting of the class happens there.
     */
    public PmTask createChildTask(PmContext context, PmObjectType taskType, String name)
    {
        return m_prototype.createChildTask(context, taskType, name);
    }

    public PmLink createChildLink(PmContext context, PmObjectType linkType, String name, PmTask fromTask, PmTask toTask)
    {
        return m_prototype.createChildLink(context, linkType, name, fromTask, toTask);
    }
}
