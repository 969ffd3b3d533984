/*
 * Abstract base for control objects in an in-memory process definition: each holds its process,
 * its parent task, the tasks at either end of its edge, a block id, a counter and a tag. Its id is
 * built from the process id's URI prefix, the definition info and an index, and the id getters
 * read values back from it. Setters for the counter, tag, path-starter flag and token blocker
 * first call validateIsEditable; the starter and blocker flags are detail bits 256 and 512, and
 * the blocker itself is stored as the attribute "__TokenBlocker". Status, token, pause and reuse
 * queries return fixed values, while setStatus and findRelativeToThis throw
 * UnsupportedOperationException. Custom writeObject and readObject write and read the links, the
 * tag and the counter in a fixed order.
 */
package com.tibco.pvm.im.api;

import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.api.token.PmTokenBlocker;
import com.tibco.pvm.api.util.PmMemControl;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmAttributeFactory;
import com.tibco.pvm.im.shared.attr.ImAttrUtil;
import com.tibco.pvm.im.shared.attr.ImAttribute;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmDefInfo;
import com.tibco.pvm.infra.api.impl.id.IpmIdDefCtrlImpl;
import com.tibco.pvm.infra.api.util.IpmIdResolver;
import com.tibco.pvm.infra.api.util.attr.IpmAttribute;
import com.tibco.pvm.infra.support.objdata.IpmControlData;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class ImDefControl extends ImDefWorkUnit
    implements PmControl, PmMemControl, IpmControlData
{
    private static final long serialVersionUID = 1;

    protected ImDefControl(ImDefProcess p_process,
                           ImDefTask p_parent,
                           int p_idx, PmObjectType type,
                           String name,
                           IpmDefInfo defInfo,
                           int p_blockId)
    {
        super(type, new IpmIdDefCtrlImpl(p_process.getId().getURIPrefix(),
                defInfo,p_idx), name);

        this.m_process = p_process;
        this.m_parent = p_parent;
        this.m_blockId = p_blockId;
    }

    public <T extends PmControl> T findRelativeToThis(PmContext context, T defControl)
    {
        throw new UnsupportedOperationException();
    }

    public boolean isPaused(PmContext context)
    {
        return false;
    }

    public PmModule getModule(PmContext context)
    {
        return m_process.getModule (context);
    }

    public PmModule getOwnerModule (PmContext context)
    {
        return m_process.getModule (context);
    }

    public PmProcess getProcess(PmContext context)
    {
        return m_process;
    }

    public PmTask getParent(PmContext context)
    {
        return m_parent;
    }

    public void setCounter(PmContext context, int counter)
    {
        validateIsEditable(context);
        this.m_counter = counter;
    }

    @Override
    public int getCounter (PmContext context)
    {
        return (this.m_counter);
    }

    public short getTag(PmContext context)
    {
        return this.m_propTag;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.tibco.pvm.api.PmControl#setTag(com.tibco.pvm.api.session.PmContext,
     *      short)
     */
    public void setTag(PmContext context, short tag)
    {
        validateIsEditable(context);
        // Values below -1 become -1 (-5 is stored as -1, 3 as 3); -1 is also the starting value.
        this.m_propTag = tag < -1 ? -1: tag;
    }

    public boolean isPathStarter()
    {
        // Both isPathStarter overloads read the same detail bit, 256.
        return hasDetail(256);
    }

    public boolean isPathStarter(PmContext context)
    {
        return hasDetail(256);
    }

    protected abstract void validateStarterStopper(PmContext context, boolean isStarter);

    public void setPathStarter(PmContext context, boolean isPathStarter)
    {
        validateIsEditable(context);
        // Only setting the flag is checked by the subclass's validateStarterStopper; clearing it
        // skips that check.
        if (isPathStarter)
        {
            validateStarterStopper (context, true);
        }

        setDetail(256, isPathStarter);
    }

    /**
     * A non-null blocker is checked as a stopper, wrapped in a SERIALIZABLE attribute and bit 512
     * is set; a null blocker stores a null entry under the key and clears the bit, so
     * isPathStopper follows whether a blocker was given.
     */
    public void setTokenBlocker(PmContext context, PmTokenBlocker blocker)
    {
        validateIsEditable(context);
        if (blocker != null)
        {
            validateStarterStopper (context, false);
        }
        IpmAttribute attr;
        if (blocker == null)
        {
            attr = null;
        }
        else
        {
            PmAttribute attrDef = PmAttributeFactory.newAttributeDef("__TokenBlocker", JavaDataTypes.SERIALIZABLE, blocker);
            attr = new ImAttribute(context, this, attrDef);
        }
        m_attrMap.put("__TokenBlocker", attr);
        setDetail(512, blocker != null);
    }

    public boolean isPathStopper(PmContext context)
    {
        return hasDetail(512);
    }

    public PmTokenBlocker getTokenBlocker(PmContext context)
    {
        PmTokenBlocker filter = null;
        PmAttribute attr = getAttribute(context, "__TokenBlocker");
        if (attr != null)
        {
            // The cast relies on the attribute holding the blocker stored by setTokenBlocker.
            filter = (PmTokenBlocker) attr.getValue();
        }
        return filter;
    }

    public PmToken getToken()
    {
        return null;
    }

    public PmToken getToken(PmContext context)
    {
        return null;
    }


    public void setToTask(ImDefTask toTask)
    {
        this.m_toTask = toTask;
    }

    public void setFromTask(ImDefTask fromTask)
    {
        this.m_fromTask = fromTask;
    }

    public int getBlockId()
    {
        return this.m_blockId;
    }

    void setBlockId(int blockId)
    {
        this.m_blockId = blockId;
    }

    public long getProcessDefId()
    {
        // The process definition id, object definition id and class id all come from the
        // definition info inside this control's id.
        return ((IpmCtrlId) this.getId ()).getDefInfo ().getProcessDefId ();
    }

    public long getObjectDefId()
    {
        return ((IpmCtrlId) this.getId ()).getDefInfo ().getObjectDefId ();
    }

    public short getClassId()
    {
        return ((IpmCtrlId) this.getId ()).getDefInfo ().getClassId ();
    }

    //Used for definition control ids
    @Override
    public short getIndexId ()
    {
        // The primary id is narrowed to a short, so values outside the short range wrap: 70000
        // becomes 4464.
        return ((short) this.m_id.getPrimaryId ());
    }


    @Override
    public long getParentId()
    {
        // Gives -1 when there is no parent task; otherwise the parent's primary id.
        return (this.m_parent == null) ? -1 : (this.m_parent.getId ().getPrimaryId ());
    }

    @Override
    public IpmCtrlId getCtrlId (IpmIdResolver idResolver)
    {
        return ((IpmCtrlId) this.getId ());
    }

    public int getCounter()
    {
        return this.m_counter;
    }

    public long getToTaskId()
    {
        // Edge ids use -1 when that end has not been set through setToTask or setFromTask.
        return this.m_toTask == null ? -1 : (this.m_toTask.getId ().getPrimaryId ());
    }

    public long getFromTaskId()
    {
        return this.m_fromTask == null ? -1 : (this.m_fromTask.getId ().getPrimaryId ());
    }

    @Override
    public short getTag ()
    {
        return this.m_propTag;
    }

    @Override
    public Status getStatus ()
    {
        return Status.NOT_STARTED;
    }

    @Override
    public void setStatus (PmContext pmContext, Status status)
    {
        throw new UnsupportedOperationException ();
    }

    @Override
    public boolean isReused ()
    {
        return (false);
    }

    @Override
    public boolean isDoneProxy ()
    {
        return (false);
    }

    @Override
    protected IpmSerializerRegistry getSerializerRegistry (PmContext context)
    {
        // The registry comes from the owning process, so a control converts its attributes with
        // whatever registry the process returns.
        return (this.m_process.getSerializerRegistry (context));
    }

    public void prepForSerialization(PmContext context)
    {
        // Converts the attribute map through that registry before the object is serialized.
        ImAttrUtil.serializeAttrs (context, this, this.getSerializerRegistry (context), m_attrMap);
    }

    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
    {
        // Fields are written in this order; readObject must read them back in exactly the same
        // order and with the same types.
        out.writeObject (m_process);
        out.writeObject (m_parent);
        out.writeObject (m_fromTask);
        out.writeObject (m_toTask);
        out.writeShort (m_propTag);
        out.writeInt (m_counter);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        m_process = (ImDefProcess) in.readObject ();
        m_parent = (ImDefTask) in.readObject ();
        m_fromTask = (ImDefTask) in.readObject ();
        m_toTask = (ImDefTask) in.readObject ();
        m_propTag = in.readShort ();
        m_counter = in.readInt ();
    }

    //Data
    protected ImDefProcess m_process;
    private ImDefTask m_parent;
    private int m_counter;
    /**
     * Starts at -1 and is never stored below -1 by setTag.
     */
    private short m_propTag = -1;
    /**
     * Stays -1 until the constructor or setBlockId assigns it.
     */
    protected int m_blockId = -1;

    //Edges
    protected ImDefTask m_fromTask;
    protected ImDefTask m_toTask;
}
