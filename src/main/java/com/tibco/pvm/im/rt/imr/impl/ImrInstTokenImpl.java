/*
 * Tracks one path of execution in a process instance: a token id, a loop iteration number,
 * optional user data, links to a parent and an initial token, and the control that started the
 * path. Tokens for later loop iterations come from newLoopToken, which raises a counter kept on
 * the shared initial token and hands the new token to the process. Serialization stores the
 * starter and the token links as integer ids, with -1 for an absent token. readObject leaves those
 * ids in transient fields, and finalizeDeserialization must then be called with the owning process
 * to turn them back into objects; until then pathStarter, process and both token links are null.
 */
package com.tibco.pvm.im.rt.imr.impl;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstToken;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.mi.IpmToken;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/*
 * <p>Instance token implementation.
 */
public class ImrInstTokenImpl implements ImrInstToken
{
    private static final long serialVersionUID = 1L;

    private int          m_tokenId;          // token id
    /**
     * Iteration number of this token; newLoopToken sets it to the initial token's incremented loop
     * count, and getLoopIndex returns it.
     */
    private short        m_loopId;           // id to differentiate loop iteration
    /**
     * Counter that only matters on an initial token: it records how many loop tokens have been
     * derived from it.
     */
    private short        m_loopCount;
    private Integer      m_data;             // user data
    private ImrInstToken m_parentToken;
    /**
     * Null means this token is itself the initial token of its activity, and newLoopToken then
     * uses this.
     */
    private ImrInstToken m_initialToken;

    private transient PmControl     pathStarter;    // the activity that started path

    private transient ImrInstProcess process;
    // used for serialization
    private transient boolean isTask;
    /**
     * Filled by readObject and kept only until finalizeDeserialization resolves them; -1 in either
     * token id means no token.
     */
    private transient int starterId;
    private transient int parentTokenId;
    private transient int initialTokenId;

    /**
     * <p>Public constructor
     */
    public ImrInstTokenImpl()
    {
        // nop
    }

    /**
     * <p>Public constructor
     * 
     * @param parentToken parent token in the parent process
     * @param initialToken token corresponds to the first execution of the activity
     * @param pathStarter task that started the path
     * @param loopId loop id
     * @param process process this token belongs to
     */
    public ImrInstTokenImpl(ImrInstToken parentToken, ImrInstToken initialToken, PmControl pathStarter, short loopId, ImrInstProcess process)
    {
        // m_tokenId stays 0 and m_loopCount stays 0 until setId and setLoopCount are called.
        m_parentToken = parentToken;
        m_initialToken = initialToken;
        this.pathStarter = pathStarter;
        m_loopId = loopId;
        this.process = process;
    }
    
    @Override
    public void setId(int id)
    {
        m_tokenId = id;
    }

    @Override
    public short getLoopCount()
    {
        return m_loopCount;
    }
    
    @Override
    public void setLoopCount(short count)
    {
        m_loopCount = count;
    }

    @Override
    public long getId()
    {
        return m_tokenId;
    }

    public PmToken getParentToken()
    {
        return m_parentToken;
    }

    public PmControl getPathStarter()
    {
        return pathStarter;
    }

    public int getPathId()
    {
        // Always 0 here, and toString prints this value as the path index.
        return 0;
    }

    public int getPathIndex()
    {
        return 0;
    }

    public int getLoopIndex()
    {
        return m_loopId;
    }

    public Integer getData()
    {
        return m_data;
    }

    public void setData(Integer data)
    {
        m_data = data;
    }

    public boolean isStarterDerivedFrom(PmObjectSpace space, long defControlId)
    {
        // True only when the starter's object space is the same instance and its control id
        // carries the given definition id; the starter's id must be an IpmCtrlId or the cast
        // throws.
        if (space == getStarterObjectSpace() && defControlId == ((IpmCtrlId)this.pathStarter.getId()).getDefInfo().getObjectDefId())
            return true;
        
        return false;
    }

    public long getStarterObjectDefId()
    {
        return ((IpmCtrlId)this.pathStarter.getId()).getDefInfo().getObjectDefId();
    }

    public PmObjectSpace getStarterObjectSpace()
    {
        return this.pathStarter.getId().getObjectSpace();
    }

    public boolean wasCreatedBy(PmControl pathStarter)
    {
        final IpmCtrlId pathStarterId = (IpmCtrlId)pathStarter.getId();
        // All three must match: the object space, the given control's owner id against this
        // process's primary id, and the definition id.
        if ( getStarterObjectSpace() == pathStarterId.getObjectSpace()
          && this.process.getId().getPrimaryId() == pathStarterId.getOwnerId()
          && getStarterObjectDefId() == pathStarterId.getDefInfo().getObjectDefId())
            return true;
        
            return false;
    }
    
    public IpmToken newLoopToken()
    {
        // The counter lives on the initial token, so every iteration shares it. For example, if
        // the initial token's count is 2, calling this on it or on any token derived from it sets
        // the count to 3 and returns a token with loop id 3 whose initial token is the original.
        final ImrInstToken initialToken = m_initialToken == null ? this : m_initialToken;
        // The short cast wraps to a negative value after 32767 iterations.
        final short loopCount = (short)(initialToken.getLoopCount() + 1);
        initialToken.setLoopCount(loopCount);
        final ImrInstToken token = new ImrInstTokenImpl(m_parentToken, initialToken, pathStarter, loopCount, process);
        process.addToken(token);
        return token;
    }

    @Override
    public String toString()
    {
        String starterName;
        try
        {
            // A null context is passed to getName; any exception it throws falls back to the
            // definition id.
            starterName = pathStarter.getName(null);
        }
        catch (Exception ex)
        {
            // fall back to the definition id when the name cannot be obtained
        	starterName = Long.toString(getStarterObjectDefId()); 
        }
        return String.format("Token[%s:%d,%d]", starterName, getPathIndex(), getLoopIndex());
    }
        
    // ====================================================================================================
    
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
    {
        // Field order here must match readObject exactly; both sides write the fields with no
        // names, so any reorder or addition breaks existing streams.
        out.writeInt(m_tokenId);
        out.writeShort(m_loopId);
        out.writeShort(m_loopCount);
        // True marks a task starter; on read, false makes finalizeDeserialization look the starter
        // up as a link.
        out.writeBoolean(pathStarter.getId().getObjectSpace() == PmObjectSpace.TASK);
        // The primary id is cast to int, so values beyond the int range are truncated.
        out.writeInt((int)pathStarter.getId().getPrimaryId());
        // -1 stands for a missing parent or initial token; the same cast to int applies to token
        // ids.
        out.writeInt(m_parentToken == null ? -1 : (int)m_parentToken.getId());
        out.writeInt(m_initialToken == null ? -1 : (int)m_initialToken.getId());
        out.writeObject(m_data);
    }
    
    @Override
    public void finalizeDeserialization(ImrInstProcess process)
    {
        // The process must already hold the starter task or link and the tokens under these ids.
        this.pathStarter = isTask ? process.getTask(starterId) : process.getLink(starterId); 
        m_parentToken = parentTokenId == -1 ? null : process.getToken(parentTokenId);
        m_initialToken = initialTokenId == -1 ? null : process.getToken(initialTokenId);
        this.process = process;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Reads in exactly the order writeObject writes.
        m_tokenId = in.readInt();
        m_loopId = in.readShort();
        m_loopCount = in.readShort();
        isTask = in.readBoolean();
        starterId = in.readInt();
        parentTokenId = in.readInt();
        initialTokenId = in.readInt();
        m_data = (Integer)in.readObject();
    }
}
