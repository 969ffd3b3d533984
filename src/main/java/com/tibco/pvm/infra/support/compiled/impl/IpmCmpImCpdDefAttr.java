/*
 * Compound form of IpmCmpImDefAttr that copies its subtype from a source compound attribute or
 * takes it directly. Its own writeObject adds only the subtype id after the superclass data. Its
 * readObject looks that id up in the data system catalog of the context from a PmContextHolder
 * stream and otherwise leaves the subtype null.
 */
package com.tibco.pvm.infra.support.compiled.impl;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmCompoundAttr;
import com.tibco.pvm.api.util.internal.PmContextHolder;
import com.tibco.pvm.infra.support.compiled.IpmCmpDefCpdAttr;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class IpmCmpImCpdDefAttr extends IpmCmpImDefAttr implements IpmCmpDefCpdAttr {
    private static final long serialVersionUID = 1L;
    private DataType m_subType;

    public IpmCmpImCpdDefAttr(PmCompoundAttr attr, Serializable serValue, byte serDetails) {
        super(attr, serValue, serDetails);
        
        m_subType = attr.getSubType();
    }

    public IpmCmpImCpdDefAttr(String name, short details, Short traits, DataType dataType, Object value, DataType subType) {
        super(name, details, traits, dataType, value);
        
        m_subType = subType;
    }

    public DataType getSubType() {
        return m_subType;
    }

    /**
     * Overrides the superclass version, which returns null; the context is not used because the
     * subtype is already held.
     */
    public DataType getSubType(PmContext context) {
        return m_subType;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        // The subtype must be non-null here, since its id is read directly.
        out.writeInt(m_subType.getId());
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int subTypeId = in.readInt();
        // On any other stream the id is read and dropped, so getSubType returns null afterwards.
        if (in instanceof PmContextHolder) {
            PmContext context = ((PmContextHolder)in).getContext();
            m_subType = (DataType)context.getSession().getDataSystemCatalog().getType(subTypeId);
        }
    }
}
