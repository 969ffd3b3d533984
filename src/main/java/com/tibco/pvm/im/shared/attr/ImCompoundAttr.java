/*
 * Extends the attribute with a sub type for compound values and carries that sub type across Java
 * serialization as a catalog type id. On read, the id is resolved immediately when the stream
 * supplies a PmContext. Otherwise resolution waits for coalesce, which also runs the base class
 * coalescing.
 */
package com.tibco.pvm.im.shared.attr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.sys.PmDataSystemCatalog;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmCompoundAttr;
import com.tibco.pvm.api.util.internal.PmContextHolder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ImCompoundAttr extends ImAttribute implements PmCompoundAttr
{
    private static final long serialVersionUID = 1L;
    private transient DataType m_subType;
    private int              m_subTypeId;
    private boolean          m_needsToCoalesce;

    public ImCompoundAttr(PmContext ctx,
                          PmObject owner,
                          PmCompoundAttr attrDef)
    {
        super(ctx, owner, attrDef);
        this.m_subType = attrDef.getSubType();
    }

    @Override
    public DataType getSubType()
    {
        return m_subType;
    }

    @Override
    public DataType getSubType(PmContext ctx)
    {
        return m_subType;
    }

    @Override
    public String toString()
    {
        return String.format("PmCompoundAttr[Name: %s, DataType: %s, SubType:%s, Value: %s Details: %d]",
                getName(), this.getDataType(), this.m_subType, getValue(), getDetails());
    }



    /*
     * Methods for serialization
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException, ClassNotFoundException
    {
        // Only the id is written; a leading boolean tells readObject whether an id follows.
        if (this.m_subType != null) {
            out.writeBoolean(true);
            out.writeInt(this.m_subType.getId());
        } else {
            out.writeBoolean(false);
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        m_needsToCoalesce = true;

        boolean hasSubType = in.readBoolean();
        if (hasSubType) {
            m_subTypeId = in.readInt();
        }

        // A stream that holds a context lets the sub type be looked up at once, so a later
        // coalesce call returns without doing anything.
        if (in instanceof PmContextHolder) {

            PmContext ctx = ((PmContextHolder)in).getContext();
            PmDataSystemCatalog catalog = ctx.getSession().getDataSystemCatalog();
            m_subType = (DataType)catalog.getType(m_subTypeId);
            m_needsToCoalesce = false;
        }
    }

    @Override
    public void coalesce(PmContext ctx)
    {
        // This flag belongs to this class and shadows the base class flag, so it alone decides
        // whether the base coalesce runs.
        if(m_needsToCoalesce) {
            super.coalesce(ctx);

            PmDataSystemCatalog catalog = ctx.getSession().getDataSystemCatalog();
            m_subType = (DataType)catalog.getType(m_subTypeId);
            m_needsToCoalesce = false;
        }
    }
}
