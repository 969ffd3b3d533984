/*
 * Presents a finished control of a process instance by wrapping a compiled control (the prototype)
 * together with the instance process that owns it. Almost every PmControl call is forwarded to the
 * prototype with the same arguments, so structure, naming, tokens, dates, events and attributes
 * are read from and written to the prototype, not to the wrapper. A few calls answer with fixed
 * values instead: status DONE, state 5000, finished true, paused false, block id -1, reused false
 * and done proxy true. The process and the owner module come from the process given at
 * construction. Subclasses for links and tasks add their own forwarding on top of this.
 */
package com.tibco.pvm.im.rt.xm.util.dw;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.exceptions.PmAttributeNotFoundException;
import com.tibco.pvm.api.exceptions.PmBulkSetException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.api.token.PmTokenBlocker;
import com.tibco.pvm.api.util.PmMemControl;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmAttributed;
import com.tibco.pvm.im.rt.xm.ImxInstProcess;
import com.tibco.pvm.infra.support.compiled.IpmCompiledControl;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * T is the kind of compiled control being wrapped, which fixes the prototype methods that
 * subclasses can forward to. Both fields are set once in the constructor and never change, so a
 * wrapper always answers for the same prototype and process.
 */
public abstract class ImxDoneControl<T extends IpmCompiledControl> implements PmControl, PmMemControl
{
    /**
     * Target of nearly every forwarded call; writes made through this wrapper (attributes, name,
     * traits, tag, counter, token blocker, dates) land on this object, because the wrapper holds
     * no state of its own.
     */
    protected final T     m_prototype;
    /**
     * Returned by getProcess and used for getOwnerModule, in place of anything the prototype could
     * report.
     */
    protected final ImxInstProcess m_process;

    /**
     * Only subclasses or code in this package can build one. Neither argument is checked, so a
     * null prototype first fails with a NullPointerException on the first forwarded call.
     */
    protected ImxDoneControl(ImxInstProcess process, T prototype)
    {
        m_process = process;
        m_prototype = prototype;
    }

    public PmTask getParent(PmContext context)
    {
        return m_prototype.getParent(context);
    }

    public <T extends PmControl> List<T> getSuccessors(PmContext context, Class<T> controlClass)
    {
        return m_prototype.getSuccessors(context, controlClass);
    }

    public <T extends PmControl> List<T> getPredecessors(PmContext context, Class<T> controlClass)
    {
        return m_prototype.getPredecessors(context, controlClass);
    }

    public int getCounter(PmContext context)
    {
        return m_prototype.getCounter(context);
    }

    public void setCounter(PmContext context, int counter)
    {
        m_prototype.setCounter(context, counter);
    }

    public void setTag(PmContext context, short tag)
    {
        m_prototype.setTag(context, tag);
    }

    @Override
    public short getTag(PmContext context)
    {
        return m_prototype.getTag(context);
    }

    public <T extends PmControl> T findRelativeToThis(PmContext context, T defControl)
    {
        return m_prototype.findRelativeToThis(context, defControl);
    }

    /**
     * Fixed false, whatever the prototype's state.
     */
    public boolean isPaused(PmContext context)
    {
        return false;
    }

    public PmToken getToken()
    {
        return m_prototype.getToken();
    }

    public PmToken getToken(PmContext context)
    {
        return m_prototype.getToken(context);
    }

    public void setPathStarter(PmContext context, boolean isPathStarter)
    {
        m_prototype.setPathStarter(context, isPathStarter);
    }

    public boolean isPathStarter()
    {
        return m_prototype.isPathStarter();
    }

    /**
     * Ignores the context and answers from the prototype's context-free form, so it gives the same
     * result as isPathStarter().
     */
    public boolean isPathStarter(PmContext context)
    {
        return m_prototype.isPathStarter();
    }

    public boolean isPathStopper(PmContext context)
    {
        return m_prototype.isPathStopper(context);
    }

    public PmTokenBlocker getTokenBlocker(PmContext context)
    {
        return m_prototype.getTokenBlocker(context);
    }

    public void setTokenBlocker(PmContext context, PmTokenBlocker blocker)
    {
        m_prototype.setTokenBlocker(context, blocker);
    }

    /**
     * Forwarded to the prototype, but getStatus below does not read it back: it returns DONE
     * whatever was set here.
     */
    public void setStatus(PmContext context, Status status)
    {
        m_prototype.setStatus(context, status);
    }

    public Status getStatus()
    {
        return Status.DONE;
    }

    /**
     * Fixed -1, whatever block the prototype belongs to.
     */
    @Override
    public int getBlockId()
    {
        return -1;
    }

    public PmProcess getProcess(PmContext context)
    {
        return m_process;
    }

    /**
     * The module comes from the prototype, while getOwnerModule below asks the instance process,
     * so the two answers come from different objects.
     */
    public PmModule getModule(PmContext context) {
        return m_prototype.getModule(context);
    }

    public PmModule getOwnerModule(PmContext context)
    {
        return m_process.getOwnerModule(context);
    }

    public Date getStartDate(PmContext context)
    {
        return m_prototype.getStartDate(context);
    }

    public void stampStartDate(PmContext context)
    {
        m_prototype.stampStartDate(context);
    }

    public Date getCompletionDate(PmContext context)
    {
        return m_prototype.getCompletionDate(context);
    }

    public void stampCompletionDate(PmContext context)
    {
        m_prototype.stampCompletionDate(context);
    }

    /**
     * Fixed value, not read from the prototype; setState below forwards to the prototype and does
     * not change what this returns.
     */
    public short getState(PmContext context)
    {
        return 5000;
    }

    public boolean isFinished(PmContext context)
    {
        return true;
    }

    public void setState(PmContext context, short state)
    {
        m_prototype.setState(context, state);
    }

    public boolean isBehaviorInstanceof(PmContext context, Class clazz)
    {
        return m_prototype.isBehaviorInstanceof(context, clazz);
    }

    /**
     * Event calls pass the event to the prototype, and the wrapper itself is not handed along.
     */
    public Object invokeModelEvent(PmContext context, PmModelEvent event)
    {
        return m_prototype.invokeModelEvent(context, event);
    }

    public void scheduleModelEvent(PmContext context, PmModelEvent event)
    {
        m_prototype.scheduleModelEvent(context, event);
    }

    public void scheduleModelEvent(PmContext context, PmModelEvent event, Boolean paused)
    {
        m_prototype.scheduleModelEvent(context, event, paused);
    }

    public void scheduleModelEvent(PmContext context, PmModelEvent event, PmPriority priority)
    {
        m_prototype.scheduleModelEvent(context, event, priority);
    }

    public void scheduleModelEvent(PmContext context, PmModelEvent event, PmPriority priority, Boolean paused)
    {
        m_prototype.scheduleModelEvent(context, event, priority, paused);
    }

    public void delegateUnhandledException(PmContext context, PmWorkUnit eventTarget, PmEvent event, Exception unhandledException)
    {
        m_prototype.delegateUnhandledException(context, eventTarget, event, unhandledException);
    }

    /**
     * Asks the prototype to delete itself; the wrapper keeps its references and still reports DONE
     * afterwards.
     */
    public void delete(PmContext context)
    {
        m_prototype.delete(context);
    }

    public PmObjectType getObjectType(PmContext context)
    {
        return m_prototype.getObjectType(context);
    }

    public String getName(PmContext context)
    {
        return m_prototype.getName(context);
    }

    public void setName(PmContext context, String name)
    {
        m_prototype.setName(context, name);
    }

    public void setTraits(PmContext context, Integer traits)
    {
        m_prototype.setTraits(context, traits);
    }

    public Integer getTraits(PmContext context)
    {
        return m_prototype.getTraits(context);
    }

    /**
     * The id is the prototype's, so the wrapper and its prototype report the same id.
     */
    @Override
    public PmWuId getId()
    {
        return m_prototype.getId();
    }

    @Override
    public PmObjectSpace getObjectSpace()
    {
        return m_prototype.getObjectSpace();
    }

    /**
     * Attribute calls go straight to the prototype, and PmModelException,
     * PmAttributeNotFoundException and PmBulkSetException from it propagate unchanged.
     */
    public boolean isAttributeDefined(PmContext context, String name)
    {
        return m_prototype.isAttributeDefined(context, name);
    }

    public void defineAttribute(PmContext context, PmAttribute attribute)
    {
        m_prototype.defineAttribute(context, attribute);
    }

    public void defineAttribute(PmContext context, String name, DataType type, Object defaultValue, Short details)
    {
        m_prototype.defineAttribute(context, name, type, defaultValue, details);
    }

    public void removeAttribute(PmContext context, String name)
    {
        m_prototype.removeAttribute(context, name);
    }

    public PmAttribute getAttribute(PmContext context, String name)
    {
        return m_prototype.getAttribute(context, name);
    }

    public Object getAttributeValue(PmContext context, String name) throws PmModelException
    {
        return m_prototype.getAttributeValue(context, name);
    }

    public Object getAttributeRawValue(PmContext context, String name) throws PmModelException
    {
        return m_prototype.getAttributeRawValue(context, name);
    }

    public void setAttributeValue(PmContext context, String name, Object value) throws PmModelException
    {
        m_prototype.setAttributeValue(context, name, value);
    }

    public PmAttribute updateAttributeValue(PmContext context, String name, Object value) throws PmModelException
    {
        return m_prototype.updateAttributeValue(context, name, value);
    }

    public void setAttributeTraits(PmContext context, String name, Short traits) throws PmAttributeNotFoundException
    {
        m_prototype.setAttributeTraits(context,name,traits);
    }

    public List<PmAttribute> getAttributes(PmContext context, PmAttrFilter filter)
    {
        return m_prototype.getAttributes(context, filter);
    }

    public void setAttributeValues(PmContext context, Map<String, Object> attrValues) throws PmModelException
    {
        m_prototype.setAttributeValues(context, attrValues);
    }

    public void setAttributeValues(PmContext context, Map<String, Object> attrValues, PmAttributed.SettingStrategy strategy) throws PmBulkSetException
    {
        m_prototype.setAttributeValues(context, attrValues, strategy);
    }

    public boolean isReused()
    {
        return false;
    }

    /**
     * Fixed true for every wrapper built from this class, while isReused above is fixed false.
     */
    public boolean isDoneProxy()
    {
        return true;
    }

}
