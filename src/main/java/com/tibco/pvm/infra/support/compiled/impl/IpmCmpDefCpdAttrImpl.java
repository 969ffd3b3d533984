/*
 * Compound form of IpmCmpDefAttrImpl that adds a subtype. The subtype is taken from the attribute
 * data during construction, or after deserialization is resolved on first use from its id through
 * the session's data system catalog, using the inherited m_context. Its own writeObject and
 * readObject carry only the subtype id, which Java serialization places after the superclass's
 * data.
 */
package com.tibco.pvm.infra.support.compiled.impl;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmCompoundAttr;
import com.tibco.pvm.infra.support.compiled.util.IpmDefAttrLoader;
import com.tibco.pvm.infra.support.objdata.IpmAttributeData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class IpmCmpDefCpdAttrImpl extends IpmCmpDefAttrImpl implements PmCompoundAttr {
    private static final long serialVersionUID = 1L;
    /**
     * Not transient, but the custom writeObject does not call defaultWriteObject, so only its id
     * is written.
     */
    private DataType m_subType;
    
    private transient int subTypeId = -1;

    public IpmCmpDefCpdAttrImpl(PmContext context, PmObject owner, IpmAttributeData attr, IpmDefAttrLoader defAttrLoader) {
        super(context, owner, attr, defAttrLoader);
        
        m_subType = attr.getSubType(context);
    }

    public DataType getSubType() {
        return resolveSubType();
    }
    
    private DataType resolveSubType() {
        // m_context is non-null only after construction or a read from a PmContextHolder stream,
        // so on other streams this returns null.
        if (m_subType == null && subTypeId != -1 && m_context != null) {
            m_subType = (DataType)m_context.getSession().getDataSystemCatalog().getType(subTypeId);
        }
        
        return m_subType;
    }

    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        // Falls back to the stored id, so re-serializing an instance that was never resolved keeps
        // the same id; a subtype absent both ways writes -1.
        out.writeInt(m_subType != null ? m_subType.getId() : subTypeId);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        subTypeId = in.readInt();
    }
}
