/*
 * Keeps an attribute's name, details, traits, data type and value in memory, taken from a source
 * PmAttribute or passed in. Custom serialization writes the scalars, the data type id and the
 * serialized value bytes. Reading keeps those bytes undecoded and records the context and owner
 * from the PmObjectInputStream's deserialization context. Decoding then happens on first use in
 * two steps: getRawValue turns the bytes into a Serializable through PmSerializationUtil, and
 * getValue passes this object, as a PmMemTransfer, to the PmMemSerializer that the serializer
 * registry returns for the data type.
 */
package com.tibco.pvm.infra.support.compiled.impl;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.data.serializer.inmem.PmMemTransfer;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.support.compiled.IpmCmpDefAttr;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.infra.util.IpmSerializerHolder;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;
import com.tibco.pvm.infra.util.s11n.IpmDsCtx;
import com.tibco.pvm.util.s11n.PmObjectInputStream;
import com.tibco.pvm.util.s11n.PmObjectOutputStream;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class IpmCmpImDefAttr implements PmMemTransfer, IpmCmpDefAttr {
    private static final long serialVersionUID = 1L;
    private String m_name;
    private short m_details;
    private Short m_traits;

    private byte m_serDetails;
    
    /**
     * Transient: after a read it is rebuilt from m_data by getRawValue.
     */
    private transient Serializable serValue;

    private transient DataType dataType;
    private transient Object value;
    /**
     * Undecoded bytes from a stream; the custom writeObject does not call defaultWriteObject, so
     * this and the other non-transient fields are written only as listed there.
     */
    private byte[] m_data;
    
    private PmContext m_context;
    /**
     * Set only by readObject when it read a non-empty byte array, so instances built by either
     * constructor never decode.
     */
    private boolean m_hasValue;
    
    /**
     * Taken from the deserialization context during readObject and passed to both decoding steps.
     */
    private PmObject m_owner;

    public IpmCmpImDefAttr(PmAttribute attr, Serializable serValue, byte serDetails) {
        m_name = attr.getName();
        m_details = attr.getDetails();
        m_traits = attr.getTraits();
        
        value = attr.getValue();
        dataType = attr.getDataType();
        
        this.serValue = serValue;
        m_serDetails = serDetails;
    }

    /**
     * Leaves serValue null and m_serDetails zero; the value is held as given.
     */
    public IpmCmpImDefAttr(String name, short details, Short traits, DataType dataType, Object value) {
        m_name = name;
        m_details = details;
        m_traits = traits;
        this.dataType = dataType;
        this.value = value;
    }

    public String getName() {
        return m_name;
    }

    public short getDetails() {
        return m_details;
    }

    public DataType getDataType(PmContext context) {
        return dataType;
    }

    public DataType getSubType(PmContext context) {
        return null;
    }

    public Short getTraits() {
        return m_traits;
    }

    /**
     * Sets the same byte that getSerDetails returns.
     */
    public void setSerializationDetails(byte details) {
        m_serDetails = details;
    }

    public byte getSerializationDetails() {
        return m_serDetails;
    }

    public Object getRawValue(PmContext context) {
        // Decodes once, using m_context from readObject rather than the context argument.
        if (serValue == null && m_hasValue) {
            serValue = (Serializable)PmSerializationUtil.getObjectValue(m_context, m_owner, m_data);
        }
        
        return serValue;
    }

    public DataType getValueType() {
        return dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Object getValue() {
        // Fills serValue before handing this object to the serializer, then caches the result.
        if (value == null && m_hasValue) {
            getRawValue(m_context);
            value = deserializeValue();
        }
        
        return value;
    }

    public byte getSerDetails() {
        return m_serDetails;
    }

    public Serializable getSerValue() {
        return serValue;
    }

    /**
     * Lets the serializer through PmMemTransfer replace the raw form, which writeObject then turns
     * into bytes.
     */
    public void setSerializable(Serializable data) {
        serValue = data;
    }

    public Serializable getSerializable(PmContext context) {
        return serValue;
    }
    
    private Object deserializeValue() {
        IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(m_context);
        IpmSerializerRegistry registry = accessor.getBean("pvm-serializer-registry",
                                                          IpmSerializerRegistry.class);
        // The registry bean is fetched by the name "pvm-serializer-registry" on each call.
        IpmSerializerHolder holder = registry.getSerializer(dataType, false);
        // Without a serializer for the data type this returns null, and value stays null, so the
        // lookup repeats on every getValue.
        if (holder != null) {
            PmMemSerializer memSerializer = (PmMemSerializer)holder.getSerializer();
            return memSerializer.deserialize(m_context, m_owner, this);
        }
        
        return null;
    }

    /**
     * Order is UTF name, int type id, short details, byte, traits object, int length, then the
     * byte array as an object; readObject reads in the same order, and the data type must be
     * non-null for its id.
     */
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        out.writeUTF(m_name);
        out.writeInt(dataType.getId());
        out.writeShort(m_details);
        out.writeByte(m_serDetails);
        out.writeObject(m_traits);
        // A zero length tells readObject that no bytes follow, leaving m_hasValue false on the
        // other side.
        if (value == null && !m_hasValue) {
            out.writeInt(0);
        } else {
            PmObjectOutputStream pmOut = PmSerializationUtil.getOOS(out);
            // Bytes come from serValue, not value; a non-null value with a null serValue depends
            // on how getBytesValue handles null. Bytes still undecoded are written as read.
            byte[] data = (serValue == null && m_hasValue) ? m_data
                    : PmSerializationUtil.getBytesValue(pmOut.getContext(), serValue);
            // Only the length's sign matters to readObject, which then reads the array as one
            // object.
            out.writeInt(data.length);
            out.writeObject(data);
        }
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Requires a stream that PmSerializationUtil can expose as a PmObjectInputStream whose
        // deserialization context is an IpmDsCtx.
        PmObjectInputStream pmIn = PmSerializationUtil.getOIS(in);
        IpmDsCtx ctx = (IpmDsCtx)pmIn.getDeserializationCtx();
        m_context = pmIn.getContext();
        
        m_name = in.readUTF();
        int typeId = in.readInt();
        m_details = in.readShort();
        m_serDetails = in.readByte();
        m_traits = (Short)in.readObject();
        
        // The owner comes from getWorkingObject on that context and is kept for decoding.
        PmObject owner = ctx.getWorkingObject();
        m_owner = owner;
        
        // The data type is resolved right away from the session catalog, unlike IpmCmpDefAttrImpl,
        // which waits for first use.
        dataType = (DataType)m_context.getSession().getDataSystemCatalog().getType(typeId);
        
        int len = in.readInt();
        // With length 0, m_data stays null and both getRawValue and getValue return null.
        if (len > 0) {
            m_data = (byte[])in.readObject();
            m_hasValue = true;
        }
    }
}
