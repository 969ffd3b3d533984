/*
 * Abstract base for control instances (tasks and links) inside an in-memory process instance. It
 * keeps references to the owning process, parent task and control mapper, and takes its name and
 * tag from the compiled prototype. Synchronous and scheduled model events go through the process's
 * process-work object. Token, path and blocker queries return null or false, and most definition
 * mutators throw UnsupportedOperationException, so only status and counter are changeable per
 * instance.
 */
package com.tibco.pvm.im.rt.xm;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.api.token.PmTokenBlocker;
import com.tibco.pvm.api.util.PmMemControl;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.im.rt.xm.util.ImxCtrlId;
import com.tibco.pvm.im.rt.xm.util.ImxCtrlMapper;
import com.tibco.pvm.im.rt.xm.util.ImxVirtualTask;
import com.tibco.pvm.infra.support.compiled.IpmCompiledControl;

public abstract class ImxInstControl
    extends ImxInstWorkUnit
    implements PmControl, PmMemControl
{
    protected ImxInstProcess m_process;
    /**
     * Null for controls at the top level; scheduleEventForParent then targets the process.
     */
    protected ImxInstTask m_parentTask;
    /**
     * From and to tasks are filled lazily or by deserialization, not by this constructor.
     */
    protected ImxInstTask m_fromTask;
    protected ImxInstTask m_toTask;

    protected ImxCtrlMapper m_ctrlMapper;

    /**
     * Link reset puts the status back to this value.
     */
    protected Status m_propStatus = Status.NOT_STARTED;
    protected int m_propCounter;

    protected ImxInstControl()
    {
    }

    protected ImxInstControl(ImxInstProcess process, ImxInstTask parentTask, ImxCtrlMapper ctrlMapper)
    {
        m_process = process;
        m_parentTask = parentTask;
        m_ctrlMapper = ctrlMapper;
    }

    /**
     * Takes the process's control-id counter and then increments it. If the counter is 5, the new
     * id gets primary id 5 and the counter becomes 6. The id also carries the process URI prefix
     * and the process primary id.
     */
    protected static ImxCtrlId newId(IpmCompiledControl prototype, ImxInstProcess process)
    {
        int primaryId = process.m_ctrlIdGen++;
        PmId processId = process.getId();

        return new ImxCtrlId(processId.getURIPrefix(), prototype, processId.getPrimaryId(), primaryId);
    }

    @Override
    public String getName(PmContext context)
    {
        return getPrototype().getName(context);
    }

    public PmTask getParent(PmContext context)
    {
        return m_parentTask;
    }

    @Override
    public PmProcess getProcess(PmContext context)
    {
        return m_process;
    }

    @Override
    ImxInstProcess getInstProcess()
    {
        return m_process;
    }

    public PmModule getOwnerModule(PmContext context)
    {
        return m_process.getOwnerModule(context);
    }

    public int getCounter(PmContext context)
    {
        return m_propCounter;
    }

    public void setCounter(PmContext context, int counter)
    {
        m_propCounter = counter;
        // Sets bit 1 of m_changed so a later reset knows the counter differs from the prototype
        // and must be restored.
        m_changed |= 1;
    }

    @Override
    public short getTag(PmContext context)
    {
        return ((PmControl) getPrototype()).getTag(context);
        // Note: We are delegating to PMC-not inst
    }

    /**
     * The lookup key is the definition's primary id, truncated to int. A task with no instance
     * gets a new virtual wrapper on every call, so repeated calls do not return the same object. A
     * link with no instance comes back as whatever the mapper returns.
     */
    @SuppressWarnings("unchecked")
    public <T extends PmControl> T findRelativeToThis(PmContext context, T controlDefId)
    {
        // Tasks without an instance in the mapper are represented by a virtual task
        if (controlDefId.getObjectSpace() == PmObjectSpace.TASK)
        {
            PmControl inst = m_ctrlMapper.getTask((int) controlDefId.getId().getPrimaryId());
            if (inst == null)
            {
                inst = new ImxVirtualTask(m_process, (PmTask) controlDefId);
            }
            return (T) inst;
        }
        return (T) m_ctrlMapper.getLink((int) controlDefId.getId().getPrimaryId());
    }

    public boolean isPaused(PmContext context)
    {
        return false;
    }

    /**
     * The event is created with this control as its source and is always queued at NORMAL
     * priority.
     */
    public void scheduleEventForParent(PmContext context, int eventCode, Object data)
    {
        PmModelEvent event = PmModelEventFactory.newEvent(eventCode, this, data);
        PmWorkUnit parent = getParent(context);
        if (parent == null)
        {
            parent = getProcess(context);
        }
        ((PmWorkUnit) parent).scheduleModelEvent(context, event, PmPriority.NORMAL);
    }

    public Object invokeModelEvent(PmContext context, PmModelEvent event)
    {
        if (event == null)
        {
            throw new NullPointerException("Event cannot be null");
        }
        // Runs the event synchronously through the process work and returns its result.
        return m_process.getProcessWork().invokeModelEvent(context, this, event);
    }

    @Override
    public void scheduleModelEvent(PmContext context, PmModelEvent event, PmPriority priority)
    {
        if (event == null)
        {
            throw new NullPointerException("Event cannot be null");
        }
        // A null priority falls back to NORMAL. The cast means the event must be a PmObjectEvent
        // or a ClassCastException results.
        m_process.getProcessWork().scheduleEvent(context, this, (PmObjectEvent) event,
                priority == null ? PmPriority.NORMAL.toCode() : priority.toCode(), 0, false);
    }

    @Override
    public void scheduleModelEvent(PmContext context, PmModelEvent event, PmPriority priority,
                                   Boolean retryAutomatically)
    {
        if (event == null)
        {
            throw new NullPointerException("Event cannot be null");
        }
        // Event code 60 is rejected with the message shown. The retry flag is not passed on, so
        // both overloads schedule identically with a delay of 0 and false.
        if (event.getEventCode() == 60)
        {
            throw new IllegalArgumentException("Only Engine can schedule UNPAUSE event");
        }
        m_process.getProcessWork().scheduleEvent(context, this, (PmObjectEvent) event,
                priority == null ? PmPriority.NORMAL.toCode() : priority.toCode(), 0, false);
    }

    public void delete(PmContext context)
    {
        // Deleting a single control instance always throws.
        throw new PmModelException(102399, null, null, this);
    }

    public Status getStatus()
    {
        return m_propStatus;
    }

    public void setStatus(PmContext context, Status status)
    {
        // Unlike setCounter, this sets no m_changed bit; link reset reassigns status
        // unconditionally.
        m_propStatus = status;
    }

    public void setTag(PmContext context, short tag)
    {
        throw new UnsupportedOperationException();
    }

    public void setName(PmContext context, String name)
    {
        throw new UnsupportedOperationException();
    }

    public PmToken getToken()
    {
        return null;
    }

    public PmToken getToken(PmContext context)
    {
        return null;
    }

    public void setPathStarter(PmContext context, boolean isPathStarter)
    {
        throw new UnsupportedOperationException();
    }

    public boolean isPathStarter()
    {
        return false;
    }

    public boolean isPathStarter(PmContext context)
    {
        return false;
    }

    public boolean isPathStopper(PmContext context)
    {
        return false;
    }

    public PmTokenBlocker getTokenBlocker(PmContext context)
    {
        return null;
    }

    public void setTokenBlocker(PmContext context, PmTokenBlocker contingentGateway)
    {
        throw new UnsupportedOperationException();
    }

    public boolean isDoneProxy()
    {
        return false;
    }

    @Override
    void releaseAttrHolder()
    {
        super.releaseAttrHolder();
    }

}
