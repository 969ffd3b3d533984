package com.tibco.pvm.dataexch.xml.message.impl;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.PmxDataEnv;
import com.tibco.pvm.dataexch.xml.PmxDataEnvManager;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.PmxSerializer;
import com.tibco.pvm.dataexch.xml.message.PmxWSDLMessagePart;
import com.tibco.pvm.dataexch.xml.util.PmxTypeDesignator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * A serializable message part holding its contents as a node of the data
 * environment's serializer.
 **/
public class PmxSimpleWSDLMessagePart implements PmxWSDLMessagePart, Serializable {
    private static final long serialVersionUID = 1L;

    private String m_name;
    private boolean m_isNode;
    private boolean m_isDocumentNode;

    private String m_serializedContents;
    private transient Object contents;
    private PmxSerializer serializer;
    private PmxDataMessageTypes m_messageType;
    private PmxDataEnv dataEnv;
    private PmxTypeDesignator m_typeDesignator;

    public PmxSimpleWSDLMessagePart(PmContext context, PmWorkUnit workUnit,
        PmxTypeDesignator typeDesignator, String name, Object value,
        PmxDataMessageTypes messageType) {
        dataEnv = PmxDataEnvManager.getDataEnv(context, workUnit);
        m_typeDesignator = typeDesignator;
        m_name = name;
        m_messageType = messageType;

        // If we have a serialization explicitly specified, then just use
        // that.
        if (m_messageType != null) {
            // An explicit message type wins over whatever the value's own kind suggests.
            serializer = dataEnv.getSerializerByType(m_messageType);
        }
        else {
            // Ok, no serialization specified. Use the default...
            serializer = dataEnv.getSerializer(value);
            // No serializer recognised the value, so the environment's default is used.
            if (serializer == null) {
                serializer = dataEnv.getDefaultSerializer();
            }
            // update the serilization type to equal the default serialization
            m_messageType = serializer.getType();
        }

        // Check to whether we allow null message parts before we
        // attempt to validate the message part value.
        if ((value == null) && !dataEnv.getSystemSettings().allowNullMsgPart()) {
            // The null check runs before serialization so a null never reaches createNode when
            // null parts are disallowed.
            throw new RuntimeException("Cannot initialize a message part "
                + "with a null value" + " for the part " + name + " of the type "
                + typeDesignator.getName(), null);
        }

        // Non-atomic types are treated as nodes; this decides serialization and whether getValue
        // unwraps.
        m_isNode = !dataEnv.isAtomicType(typeDesignator.getName());

        // Values that are already nodes are kept as they are; only other values get wrapped.
        if (serializer.isNode(value)) {
            contents = value;
            m_isDocumentNode = serializer.isDocumentNode(contents);
        }
        else if (m_typeDesignator.isElement()) {
            // Element types name the node after the type and carry no separate type name.
            contents = serializer.createNode(m_typeDesignator.getName(), null, value);
        }
        else {
            // A non-node value cannot fill a complex type unless null parts are allowed.
            if (m_isNode && !dataEnv.getSystemSettings().allowNullMsgPart()) {
                throw new RuntimeException("Cannot initialize a message part " + name
                    + " referencing complex type " + m_typeDesignator.getName()
                    + " from data " + value, null);
            }
            // Non-element types are wrapped in a node named after the part.
            contents = serializer.createNode(new QName(m_name), m_typeDesignator.getName(), value);
        }
    }

    @Override
    public boolean isDocumentNode() {
        return m_isDocumentNode;
    }

    @Override
    public Object getContents(PmContext context, PmWorkUnit workUnit, boolean getDocumentElement,
        boolean getValue) {
        // Rebuilds contents first if this object came from deserialization.
        ensureInitialized(context, workUnit);
        if (getValue && (!m_isNode)) {
            return serializer.getValue(contents, m_typeDesignator.getName());
        }
        return getDocumentElement ? serializer.getDocumentElement(contents) : contents;
    }

    @Override
    public void validate(PmContext context, PmWorkUnit workUnit,
        PmxDataMessageTypes preferredSerialization) {
        ensureInitialized(context, workUnit);
        // Validation works on the document element, and its result replaces the contents.
        Object contentsDoc = serializer.getDocumentElement(contents);

        contents = dataEnv.validatePart(contentsDoc, m_typeDesignator.getName(),
            m_typeDesignator.isElement(), m_messageType, preferredSerialization);
        m_serializedContents = null;

        // After the validation has been performed, the only
        // changes to the message type will be a preferred message type...
        // so if the preferred one is different for ours, then set our current
        // message type to be the new preferred one, and update the serializer
        // to the one for the new message type.
        if ((preferredSerialization != null) && !preferredSerialization.equals(m_messageType)) {
            m_messageType = preferredSerialization;
            serializer = dataEnv.getSerializerByType(m_messageType);
        }
    }

    @Override
    public String getSerializedContents() {
        return serialize();
    }

    private String serialize() {
        // Text is cached after the first call; validate clears the cache when it replaces
        // contents.
        if ((m_serializedContents == null) && (contents != null)) {
            try {
                if (m_isNode) {
                    m_serializedContents = serializer.serializeNode(contents);
                }
                else {
                    m_serializedContents = serializer.getTextValue(contents);
                }
            }
            catch (Exception e) {
                throw new RuntimeException("Error serializing WSDLMessagePart: " + contents, e);
            }
        }
        return m_serializedContents;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public PmxTypeDesignator getTypeDesignator() {
        return m_typeDesignator;
    }

    /**
     * Set by readObject; tells ensureInitialized that contents must be rebuilt from text.
     */
    private boolean uninitialized = false;

    /**
     * Only name, type, node flags and serialized text are written; serializer, data environment
     * and message type are rebuilt on first use after reading.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
        oos.writeUTF(m_name);
        // Placeholder slot in the stream format; an empty string is written
        // and the value is ignored on read.
        oos.writeUTF("");
        oos.writeObject(m_typeDesignator);
        oos.writeBoolean(m_isNode);
        oos.writeBoolean(m_isDocumentNode);
        // Serializing here also fills the text cache; null contents write a null string.
        oos.writeObject(serialize());
    }

    /**
     * Field order must match writeObject exactly.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        uninitialized = true;
        m_name = ois.readUTF();
        // Placeholder slot in the stream format; read and ignored.
        ois.readUTF();
        m_typeDesignator = (PmxTypeDesignator) ois.readObject();
        m_isNode = ois.readBoolean();
        m_isDocumentNode = ois.readBoolean();
        m_serializedContents = (String) ois.readObject();
    }

    private void ensureInitialized(PmContext context, PmWorkUnit workUnit) {
        if (uninitialized) {
            // With no stored text the contents stay null, and dataEnv and serializer are not
            // restored, so later calls that use the serializer will fail.
            if (m_serializedContents != null) {
                dataEnv = PmxDataEnvManager.getDataEnv(context, workUnit);
                serializer = dataEnv.getDefaultSerializer();
                // The original message type is not stored, so the default replaces it after
                // reading.
                m_messageType = dataEnv.getDefaultMessageType();
                try {
                    if (m_isNode) {
                        contents = serializer.deserializeNode(m_serializedContents);
                    }
                    else {
                        if (m_typeDesignator.isElement()) {
                            contents = serializer.createNode(m_typeDesignator.getName(), null,
                                m_serializedContents);
                        }
                        else {
                            contents = serializer.createNode(new QName(m_name),
                                m_typeDesignator.getName(), m_serializedContents);
                        }
                    }
                    // unwrap to the document element if the part was not
                    // a document node
                    if (!m_isDocumentNode && serializer.isDocumentNode(contents)) {
                        contents = serializer.getDocumentElement(contents);
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException("Error deserializing WSDLMessagePart", e);
                }
            }
            // Cleared even when nothing was rebuilt, so this work runs at most once.
            uninitialized = false;
        }
    }

    @Override
    public PmxDataMessageTypes getPartType(PmContext context, PmWorkUnit workUnit) {
        ensureInitialized(context, workUnit);
        // May differ from the message type before serialization, since reading resets to the
        // default serializer.
        return serializer.getType();
    }
}
