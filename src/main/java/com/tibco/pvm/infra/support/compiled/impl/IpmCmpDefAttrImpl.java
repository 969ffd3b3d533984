/*
 * Holds an attribute's name, details, traits and a null flag right away, but fetches its value
 * from IpmDefAttrLoader by owner and name only on first use. Custom serialization writes those
 * scalars with the data type id and the owner's URI. When the input stream is a PmContextHolder,
 * readObject recovers the context and looks up the loader bean by name, and resolveOwner and
 * resolveDataType later rebuild the owner and data type from the URI and the id. On any other
 * stream those stay unset, and the resolve methods return null.
 */
package com.tibco.pvm.infra.support.compiled.impl;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.internal.PmContextHolder;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.support.compiled.util.IpmDefAttrLoader;
import com.tibco.pvm.infra.support.objdata.IpmAttributeData;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class IpmCmpDefAttrImpl implements PmAttribute, Serializable {
    private static final long serialVersionUID = 1L;
    private String m_name;
    private short m_details;
    private Short m_traits;

    /**
     * When true, getValue and getRawValue return null without consulting the loader.
     */
    private boolean m_isValueNull;

    private transient PmObject owner;
    private transient DataType dataType;
    private transient Object value;
    private transient IpmDefAttrLoader defAttrLoader;
    
    /**
     * -1 means no id was read from a stream; only readObject sets it.
     */
    private transient int dataTypeId = -1;
    private transient String ownerUri;
    
    /**
     * Protected so the compound subclass can resolve its subtype through the same context.
     */
    protected transient PmContext m_context;

    public IpmCmpDefAttrImpl(PmContext context, PmObject owner, IpmAttributeData attr, IpmDefAttrLoader defAttrLoader) {
        this.owner = owner;
        this.defAttrLoader = defAttrLoader;
        
        m_context = context;
        
        m_name = attr.getName();
        // A constructed instance resolves its data type right away, so resolveDataType only does
        // work after deserialization.
        dataType = attr.getDataType(context);
        m_details = attr.getDetails();
        m_traits = attr.getTraits();
        m_isValueNull = attr.isValueNull();
    }

    public String getName() {
        return m_name;
    }

    public DataType getValueType() {
        return resolveDataType();
    }
    
    public DataType getDataType() {
        return resolveDataType();
    }

    public Object getValue() {
        if (m_isValueNull) { return null; }
        // The loaded value is cached, but a null result is fetched again on every call.
        if (value == null) {
            try {
                value = defAttrLoader.getAttrValue(m_context, resolveOwner(), m_name);
            }
            catch (Exception ex) {
                // Loader failures of any kind are wrapped with this attribute as the message
                // argument and the resolved owner attached.
                throw new PmModelException(102104,
                                           new Object[]{this}, 
                                           ex,
                                           resolveOwner());
            }
        }
        
        return value;
    }

    public Object getRawValue(PmContext context) {
        if (m_isValueNull) { return null; }
        
        try {
            // Unlike getValue, nothing is cached here, and the caller's context is used instead of
            // m_context.
            Object rawValue = defAttrLoader.getAttrRawValue(context, resolveOwner(), m_name);
            return rawValue;
        }
        catch (Exception ex) {
            throw new PmModelException(102104,
                                       new Object[]{this}, 
                                       ex,
                                       resolveOwner());
        }
    }

    public Short getTraits() {
        return m_traits;
    }
    
    public short getDetails() {
        return m_details;
    }
    
    private PmObject resolveOwner() {
        // The lookup by URI happens at most once per instance once it succeeds, since the found
        // owner is kept.
        if (owner == null && ownerUri != null && m_context != null) {
            owner = m_context.findObject(ownerUri);
        }
        
        return owner;
    }
    
    private DataType resolveDataType() {
        if (dataType == null && dataTypeId != -1 && m_context != null) {
            dataType = (DataType)m_context.getSession().getDataSystemCatalog().getType(dataTypeId);
        }
        
        return dataType;
    }

    /**
     * No defaultWriteObject is called, so only these values travel, in the order long, UTF, int,
     * short, boolean, object, UTF, which readObject must match. Both the data type and the owner
     * must resolve here, because their id and URI are read from them directly.
     */
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        // A leading -1 marker that readObject reads and discards.
        out.writeLong(-1L);
        out.writeUTF(m_name);
        out.writeInt(resolveDataType().getId());
        out.writeShort(m_details);
        out.writeBoolean(m_isValueNull);
        out.writeObject(m_traits);
        out.writeUTF(resolveOwner().getId().getURI());
    }

    /**
     * Java serialization runs this before the compound subclass's readObject, which then reads its
     * own trailing int.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readLong();
        m_name = in.readUTF();
        dataTypeId = in.readInt();
        m_details = in.readShort();
        m_isValueNull = in.readBoolean();
        m_traits = (Short)in.readObject();
        String uri = in.readUTF();
        value = null;
        // Outside a PmContextHolder stream, the context, owner URI and loader all stay null, so
        // getValue on the result fails when it reaches the loader.
        if (in instanceof PmContextHolder) {
            m_context = ((PmContextHolder)in).getContext();
            if (uri != null) {
                ownerUri = uri;
            }
            IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(m_context);
            // The loader is fetched by the bean name "pvm-loader-defattr" rather than taken from
            // the stream.
            defAttrLoader = accessor.getBean("pvm-loader-defattr", IpmDefAttrLoader.class);
        }
    }

}
