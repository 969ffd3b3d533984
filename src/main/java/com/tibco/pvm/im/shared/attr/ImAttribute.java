package com.tibco.pvm.im.shared.attr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.expr.core.util.type.TypeName;
import com.tibco.expr.core.util.type.TypeNameImpl;
import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.data.serializer.inmem.PmMemTransfer;
import com.tibco.pvm.api.data.sys.PmDataSystem;
import com.tibco.pvm.api.data.sys.PmXmlDataSystem;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.api.util.attr.IpmAttribute;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.infra.util.IpmSerializerHolder;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;
import com.tibco.pvm.util.support.Coalesceable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds either a live value or its serializable form; only the serializable form, the type names
 * and the bit fields survive Java serialization.
 */
public class ImAttribute implements PmMemTransfer, IpmAttribute, Coalesceable, Serializable
{
    private static final long serialVersionUID = 1L;

    private PmObject         m_owner;
    private String           m_name;         // name of the attribute
    private Short            m_traits;       // prefabricated traits
    private short            m_details;      // miscellaneous bits
    private Serializable     m_serValue;     // a single buffer holding the serializable data
    private byte             m_serDetails;
    private transient DataType m_dataType;       // data type of the attribute value
    private transient Object m_value;
    private transient PmContext m_context;

    /**
     * This variable is just a sign that the DataType needs to be coalesced. It is never serialized.
     */
    private boolean          m_needsToCoalesce;

    /**
     * This is dataType id. It is never serialized. It will be used only for internal serialization to coalesce the data type.
     */
    private transient int      m_typeId;
    /**
     * These three are filled only by readObject and consumed by coalesce to look the data type up
     * by name.
     */
    private transient String   m_typeSystemName;
    private transient TypeName<String> m_typeName;
    private transient boolean  m_isXmlElement;

    public ImAttribute(PmContext ctx,
                       PmObject owner,
                       String name,
                       DataType dataType,
                       Object value,
                       short details,
                       Short traits)
    {
        this.m_context = ctx;
        this.m_owner = owner;
        this.m_name = name;
        this.m_dataType = dataType;
        this.m_value = value;
        this.m_details = details;
        this.m_traits = traits;
    }

    public ImAttribute(PmContext ctx,
                       PmObject owner,
                       PmAttribute attrDef)
    {
        this.m_context = ctx;
        this.m_owner = owner;
        this.m_name = attrDef.getName();
        this.m_dataType = attrDef.getDataType();
        this.m_traits = attrDef.getTraits();
        this.m_details = attrDef.getDetails();
        this.m_value = attrDef.getValue();
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    public short getDetails()
    {
        return m_details;
    }

    public DataType getDataType(PmContext ctx)
    {
        return m_dataType;
    }

    public DataType getSubType(PmContext ctx)
    {
        return null;
    }

    public Short getTraits()
    {
        return m_traits;
    }

    @Deprecated
    public DataType getValueType() {
        return m_dataType;
    }

    @Override
    public DataType getDataType()
    {
        return m_dataType;
    }

    /**
     * @see com.tibco.pvm.api.util.attr.PmAttribute#getValue()
     */
    @Override
    public Object getValue()
    {
        // Before deserialization has produced a live value, callers get the serialized buffer
        // instead, so the result can be of either form.
        if(m_value == null)
            return m_serValue;
        else
            return m_value;
    }

    /**
     * Get raw value of the object.
     *
     * This method is different in behavior than getValue().
     * If a serializer is registered for the data type, this attribute is serialized first,
     * then the serialized data is returned and released from this attribute.
     *
     * @param ctx
     * @return
     *    Serializable data that represent the value of this attribute.
     */
    public Object getRawValue(PmContext ctx)
    {
        IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(ctx);
        IpmSerializerRegistry serReg = (IpmSerializerRegistry)accessor.getBean(
                "pvm-serializer-registry",
                IpmSerializerRegistry.class);

        IpmSerializerHolder sHolder = serReg.getSerializer(m_dataType, false);
        if(sHolder != null) {
            final PmMemSerializer serializer = (PmMemSerializer)sHolder.getSerializer();
            // The serializer writes into this attribute through setSerializable, which fills
            // m_serValue read just below.
            serializer.serialize(ctx, m_owner, this, this.getValue());
        }
        Object ret = m_serValue;
        // The buffer is handed over, not shared; a second call without a serializer returns null.
        m_serValue = null;
        return ret;
    }
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return String.format("PmAttribute[Name: %s, DataType: %s, Value: %s Details: %d]",
                             m_name, m_dataType, m_value, m_details);
    }

    /********************************************************************
     * Implementation of MemTransfer
     */

    @Override
    public void setSerializable(Serializable data)
    {
        m_serValue = data;
    }

    @Override
    public Serializable getSerializable(PmContext ctx)
    {
        return m_serValue;
    }

    @Override
    public void setAttributeValue(Object value)
    {
        this.m_value = value;
        this.m_serValue = null;
    }

    public void setTraits(Short traits)
    {
        this.m_traits = traits;
    }

    @Override
    public void setOwner(PmObject owner) {
        this.m_owner = owner;
    }

    public void setSerializationDetails(byte details) {
        this.m_serDetails = details;
    }
    public byte getSerializationDetails() {
        return m_serDetails;
    }


    /*
     * Methods for serialization
     */

    private void writeObject(java.io.ObjectOutputStream out) throws IOException, ClassNotFoundException {
        //
        // common attributes
        //
        out.writeUTF(m_name);
        // Field order here must match readObject exactly, since no field names are written.
        out.writeShort(m_details);
        out.writeObject(m_traits);

        //
        // write -1 as the indicator that the DataType has to coalesced by name based.
        //
        out.writeInt(-1);

        //
        // We write the serializable data directly without DataType.
        //
        out.writeByte(m_serDetails);
        // Only the serialized buffer is written, never m_value, so a live value must be serialized
        // into m_serValue first or it is lost.
        out.writeObject(m_serValue);

        // Fails with NullPointerException if the data type is still unresolved, such as on an
        // attribute read back but never coalesced.
        out.writeUTF(m_dataType.getTypeSystemName());
        out.writeUTF((String)m_dataType.getTypeName().getSpace());
        out.writeUTF(m_dataType.getTypeName().getLocalName());
        // The element flag is written only for the XML type system; readObject reads it under the
        // same test, so the two conditions must stay identical.
        if (m_dataType.getTypeSystemName().equals("XML")) {
            out.writeBoolean(((XmlDataType)m_dataType).isElement());
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The data type and context are transient, so the attribute is unusable until coalesce
        // runs with a context.
        m_needsToCoalesce = true;
        //
        // common attributes
        //
        this.m_name = in.readUTF();
        this.m_details = in.readShort();
        this.m_traits =  (Short)in.readObject();

        //
        // No data type serialization
        //
        this.m_typeId = in.readInt();
        this.m_serDetails = in.readByte();
        this.m_serValue = (Serializable)in.readObject();

        // Only -1 is ever written, so the name-based branch is always taken for streams produced
        // by writeObject.
        if (this.m_typeId == -1) {
            m_typeSystemName = in.readUTF();
            String space = in.readUTF();
            String localName = in.readUTF();
            m_typeName = (TypeName)new TypeNameImpl(space, localName);
            if (m_typeSystemName.equals("XML")) {
                m_isXmlElement = in.readBoolean();
            }
        }

    }

    /**
     * If needed, coalesces the data type and the serialized value.
     */
    @Override
    public void coalesce(PmContext ctx)
    {
        // Reuses the first context seen; later contexts are ignored for lookups.
        if (m_context == null)
            m_context = ctx;

        if (this.m_needsToCoalesce == false)
            return;

        //
        // Coalesce dataType if it is necessary
        //

        if (m_typeId == -1) {
            PmModule context = null;

            // The lookup module comes from the owner's kind; for any other owner it stays null and
            // the type system receives a null module.
            if (m_owner instanceof PmWorkUnit) {
                context = ((PmWorkUnit)m_owner).getModule(m_context);
            } else if (m_owner instanceof PmModule) {
                context = (PmModule)m_owner;
            } else if (m_owner instanceof PmApplication) {
                context = ((PmApplication)m_owner).getReferenceModule(m_context);
            }

            // An unknown type system name yields null here and the call below fails with
            // NullPointerException.
            PmDataSystem ts = (PmDataSystem)m_context.getSession().getDataSystemCatalog().getTypeSystem(m_typeSystemName);
            if (ts instanceof PmXmlDataSystem) {
                // Module-scoped lookup comes first, with the global lookup as a fallback when the
                // module does not define the type.
                m_dataType = ((PmXmlDataSystem)ts).getType(context, m_typeName, m_isXmlElement);
                if (m_dataType == null) //Try to get type from global context
                    m_dataType = ((PmXmlDataSystem)ts).getType(m_typeName, m_isXmlElement);
            }
            else {
                m_dataType = ts.getType(context, m_typeName);
                if (m_dataType == null)
                    m_dataType = (DataType)ts.getType(m_typeName); //Try to get type from global context
            }
        } else {
            m_dataType = (DataType)m_context.getSession().getDataSystemCatalog().getType(m_typeId);
        }

        // Coalesce serValue if it is necessary
        if (m_serValue instanceof Coalesceable)
        {
            ((Coalesceable)m_serValue).coalesce(m_context);
        }
        // Set only after success, so a failed coalesce is retried on the next call.
        this.m_needsToCoalesce = false;
    }
}
