/*
 * Gives one process its own XML data environment layered over a module-level environment. The
 * constructor builds one serializer per message type whose processing context supports typed data,
 * and binds each serializer to a schema component cache. That cache is either the one passed in or
 * a new one. It also picks a persistent or an in-memory meta bridge to match the module's bridge.
 * Most calls forward to the module environment, schema registration goes to the meta bridge, and
 * validation, conversion and atom handling pick a serializer either by message type or by asking
 * each serializer whether it recognises the value.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.expr.core.datatype.XmlDataTypes;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.PmxDataEnv;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.PmxSerializer;
import com.tibco.pvm.dataexch.xml.util.PmxNamespaceContext;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.IpmxGenxMetaBridge;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;
import com.tibco.pvm.infra.dataexch.xml.genxdm.expr.IpmxGenxPathHelper;
import com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist.util.IpmxGenxSerializerImpl;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.genxdm.ProcessingContext;
import org.genxdm.bridgekit.xs.SchemaCacheFactory;
import org.genxdm.processor.xpath.v20.fnop.FunctionGroup;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.types.AtomBridge;
import org.genxdm.xs.SchemaComponentCache;
import org.genxdm.xs.components.ElementDefinition;
import org.genxdm.xs.types.SequenceType;
import org.genxdm.xs.types.Type;
import org.genxdm.xslt.v20.SchemaResolver;
import org.slf4j.Logger;

@SuppressWarnings("rawtypes")
public class IpmxGenxProcessDataEnvImpl implements PmxGenxDataEnv
{
    protected final IpmxGenxDataEnvImpl m_moduleDataEnv;
    private final Map<PmxDataMessageTypes, IpmxGenxSerializerImpl> serializers;
    private final SchemaComponentCache componentCache;
    private final String processURI;
    private IpmxGenxMetaBridge metaBridge;

    /* Construct a new data environment */
    public IpmxGenxProcessDataEnvImpl(PmxDataEnv moduleDataEnv, PmProcess process, String processURI, Object schemaCache)
    {
        // The cast requires the module environment to be an IpmxGenxDataEnvImpl; any other
        // PmxDataEnv fails here with a ClassCastException.
        m_moduleDataEnv = (IpmxGenxDataEnvImpl) moduleDataEnv;
        this.processURI = processURI;
        // A null or non-cache argument fails this instanceof test, so the process gets a new,
        // empty schema cache of its own.
        if(schemaCache instanceof SchemaComponentCache)
        {
            componentCache = (SchemaComponentCache) schemaCache;
        }
        else
        {
            componentCache = new SchemaCacheFactory().newSchemaCache();
        }
        // The initial capacity equals the number of module contexts and the load factor is 1.0, so
        // filling the map never resizes it. LinkedHashMap keeps the module's context order, and
        // that order decides which serializer wins in getSerializer and convertToJavaType when
        // more than one matches.
        serializers = new LinkedHashMap<>(m_moduleDataEnv.getProcessingContexts().size(), 1.0f);
        for(Map.Entry<PmxDataMessageTypes, ProcessingContext> entry : m_moduleDataEnv.getProcessingContexts().entrySet())
        {
            // Contexts without the typed feature get no serializer, so getSerializerByType returns
            // null for their message type and getTypedContextByType throws a NullPointerException.
            if(entry.getValue().isSupported("http://genxdm.org/features/type"))
            {
                serializers.put(entry.getKey(), new IpmxGenxSerializerImpl(this, entry.getValue().getTypedContext(componentCache), entry.getKey()));
            }
        }
        // A persistent module bridge leads to a persistent process bridge keyed by the process's
        // primary id; otherwise the process bridge reuses the module bridge's resolver.
        if(m_moduleDataEnv.getMetaBridge().isPersistent())
        {
            metaBridge = new IpmxGenxPersistentMetaBridgeImpl(m_moduleDataEnv.getContext(), this, process.getId().getPrimaryId());
        }
        else {
            metaBridge = new IpmxGenxMetaBridgeImpl(this, m_moduleDataEnv.getMetaBridge().getResolver());
        }
        // Needs a serializer for the default message type; without one this line throws a
        // NullPointerException and no environment is built.
        TypedContext tc = serializers.get(this.getDefaultMessageType()).getTypedContext();
        // Installs a GeneralResolver only when none is set, so a resolver already on the default
        // processing context is left in place.
        if(tc.getProcessingContext().getDefaultResolver() == null)
        {
            tc.getProcessingContext().setDefaultResolver(new GeneralResolver());
        }
    }

    /* Access the context */
    public PmContext getContext()
    {
        return m_moduleDataEnv.getContext();
    }

    /* Access the module */
    public PmModule getModule()
    {
        return m_moduleDataEnv.getModule();
    }

    /* Access the process URI */
    public String getProcesURI()
    {
        return processURI;
    }

    /* Access the systemSettings */
    public IpmSystemSettings getSystemSettings()
    {
        return m_moduleDataEnv.getSystemSettings();
    }

    /* Access the actual system environment instance that owns this process environment instance */
    public IpmxGenxDataEnvImpl getModuleDataEnv()
    {
        return m_moduleDataEnv;
    }

    public Logger getLog()
    {
        return m_moduleDataEnv.getLog();
    }

    public Logger getXsltLog()
    {
        return m_moduleDataEnv.getXsltLog();
    }

    public Logger getValidationLog()
    {
        return m_moduleDataEnv.getValidationLog();
    }

    public IpmxGenxPathHelper getPathHelper()
    {
        return m_moduleDataEnv.getPathHelper();
    }

    public <N, A> TypedContext<N, A> getDefaultTypedContext()
    {
        return serializers.get(m_moduleDataEnv.getDefaultMessageType()).getTypedContext();
    }

    public <N> ProcessingContext<N> getProcessingContext(N object)
    {
        return m_moduleDataEnv.getProcessingContext(object);
    }

    @SuppressWarnings({"unchecked"})
    public <N> PmxSerializer<N> getDefaultSerializer()
    {
        return serializers.get(m_moduleDataEnv.getDefaultMessageType());
    }

    @SuppressWarnings("unchecked")
    public <N> IpmxGenxSerializerImpl<N,?> getSerializer(Object object)
    {
        // Serializers are tried in map order, and the first one that sees the object as a node or
        // an atom is returned. A null object, or one that no serializer recognises, yields null.
        if(object != null) {
            for(IpmxGenxSerializerImpl ser : serializers.values()) {
                if(ser.isNode(object) || ((AtomBridge)ser.getAtomBridge()).isAtom(object)) {
                    return ser;
                }
            }
        }
        return null;
    }

    public <N> String serializeNode(N node, boolean namespaceFixup)
    {
        PmxSerializer<N> ser = getSerializer(node);
        if(ser != null)
            return ser.serializeNode(node, namespaceFixup);
        // Reached when no serializer recognises the node, which includes a null node.
        throw new PmxException(106002, null, null);
    }

    public PmxDataMessageTypes isNode(Object value)
    {
        return m_moduleDataEnv.isNode(value);

    }

    public <N> Map<String, String> getAttributeMap(Object node)
    {
        return m_moduleDataEnv.getAttributeMap(node);
    }

    /* IMeta* related methods */
    public void registerSchema(String nameSpace, InputStream is, String schemaLocation)
    {
        metaBridge.registerSchema(nameSpace, is, schemaLocation);
    }

    public void registerInlineSchema(Object inlineCache, String nameSpace, InputStream is)
    {
        metaBridge.registerInlineSchema(inlineCache, nameSpace, is);
    }

    public void lock()
    {
        metaBridge.lock();
    }


    public void loadSchemas()
    {
        metaBridge.loadSchemas();
    }

    public void deleteSchemas()
    {
        metaBridge.deleteSchemas();
    }

    public PmxNamespaceContext createNamespaceContext(Map<String, String> prefixToNamespaceMap)
    {
        return m_moduleDataEnv.createNamespaceContext(prefixToNamespaceMap);
    }

    public PmxNamespaceContext getNamespaceContext(PmContext context, PmModelObject object)
    {
        return m_moduleDataEnv.getNamespaceContext(context, object);
    }

    @SuppressWarnings("unchecked")
    public <N> PmxSerializer<N> getSerializerByType(PmxDataMessageTypes messageType)
    {
        return serializers.get(messageType);
    }

    public SequenceType getType(QName typeName, boolean isElement)
    {
        return m_moduleDataEnv.resolveType(componentCache, typeName, isElement);
    }

    public PmxDataMessageTypes getDefaultMessageType()
    {
        return m_moduleDataEnv.getDefaultMessageType();
    }

    public TypedContext getTypedContextByType(PmxDataMessageTypes messageType)
    {
        return serializers.get(messageType).getTypedContext();
    }

    /**
     * Prefixes go only into the default message type's typed context; the typed contexts of other
     * message types do not get them.
     */
    public void registerPrefixes(Map namespaceMap)
    {
        TypedContext tc = serializers.get(this.getDefaultMessageType()).getTypedContext();
        tc.registerNamespaces(namespaceMap);
    }

    public void registerXPathFunctions(List functions)
    {
        m_moduleDataEnv.registerXPathFunctions(functions);
    }

    public void registerSharedXPathFunctions(Object functionGroup)
    {
        m_moduleDataEnv.registerSharedXPathFunctions(functionGroup);
    }

    public List<FunctionGroup> getXPathFunctions()
    {
        return m_moduleDataEnv.getXPathFunctions();
    }

    public XmlDataType convertDataType(DataType dataType)
    {
        return m_moduleDataEnv.convertDataType(dataType);
    }

    @SuppressWarnings("unchecked")
    public <N, A, N1> N validatePart(N1 value, QName typeName, boolean isElement, PmxDataMessageTypes msgType, PmxDataMessageTypes outputType)
    {
        Object validated = null;
        if(value != null)
        {
            IpmxGenxSerializerImpl ser = null;
            if(outputType == null || outputType.equals(PmxDataMessageTypes.Any))
                ser = serializers.get(msgType);
            else
                ser = serializers.get(outputType);
            try
            {
                validated = ser.validateAndTransform(value, typeName, isElement, msgType);
            }
            catch(Exception e)
            {
                throw new PmxException(106001, new Object[]{value}, e);
            }
        }
        return (N) validated;
    }

    public <N> N validate(N value, XmlDataType dataType) throws PmxException
    {
        if(value != null)
        {
            // The message type comes from the module's node check, so a value that is not a node
            // of a known type is rejected before any serializer is chosen.
            PmxDataMessageTypes msgType = isNode(value);
            if(msgType == null)
                throw new PmxException(106001, new Object[]{value}, new Exception("Value is not a node"));
            @SuppressWarnings("unchecked")
            IpmxGenxSerializerImpl<N, ?> ser = serializers.get(msgType);
            try
            {
                value = ser.validate(value, dataType.getName(), dataType.isElement());
            } catch (Exception e) {
                // The error message prefers the serialized XML of the value. If serializing also
                // fails, with any Throwable, the value's toString is used so the original
                // validation error is still reported.
                String node = null;
                try {
                    node = ser.serializeNode(value);
                }
                catch (Throwable ex) {
                    node = value.toString();
                }
                throw new PmxException(106001, new Object[]{node}, e);
            }
        }
        return value;
    }

    /**
     * With checkList set, the built-in LIST type name counts as atomic without a lookup. Any other
     * name is looked up in this process's component cache, and a name that is not found there
     * gives false.
     */
    private boolean isAtomicTypeName(QName typeName, boolean checkList)
    {
        if(checkList && typeName.getNamespaceURI().equals(XmlDataTypes.LIST.getTypeName().getSpace()) && typeName.getLocalPart().equals(XmlDataTypes.LIST.getTypeName().getLocalName()))
            return true;
        Type type = componentCache.getComponentProvider().getTypeDefinition(typeName);
        return type == null ? false : type.isAtomicType();
    }

    public boolean isAtomicType(XmlDataType dataType)
    {
        // Element types are never atomic here. LIST matches by equality, so the name check that
        // follows runs without the list test.
        if(dataType.isElement())
            return false;
        if(dataType.equals(XmlDataTypes.LIST))
            return true;
        return isAtomicTypeName(dataType.getName(), false);
    }

    public boolean isAtomicType(QName typeName)
    {
        return isAtomicTypeName(typeName, true);
    }

    @SuppressWarnings("unchecked")
    public <A> Object convertToJavaType(QName type, A atom)
    {
        if(atom != null)
        {
            // Tries the default serializer's atom bridge first. If that fails, every serializer is
            // tried in map order, the default one again included. A null atom, or one that no
            // bridge recognises, returns null.
            if(serializers.get(m_moduleDataEnv.getDefaultMessageType()).getAtomBridge().isAtom(atom))
            {
                return serializers.get(m_moduleDataEnv.getDefaultMessageType()).convertToJavaType(type, atom);
            }
            else
                for(IpmxGenxSerializerImpl ser : serializers.values())
                {
                    if(ser.getAtomBridge().isAtom(atom))
                    {
                        return ser.convertToJavaType(type, atom);
                    }
                }
        }
        return null;
    }

    public boolean needsAtomConversion()
    {
        return true;
    }

    public boolean isElementOfSimpleType(XmlDataType type)
    {
        // Non-element types always give false; for elements the answer comes from the declared
        // element's type in this process's cache.
        if(type.isElement())
        {
            ElementDefinition element = componentCache.getComponentProvider().getElementDeclaration(type.getName());
            return element.getType().isAtomicType();
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public Object deserialize(XmlDataType dataType, Object serialized)
    {
        // Non-atomic types are parsed as XML from the value's string form by the default
        // serializer, and a failure becomes PmxException 106003. Atomic types are converted to an
        // atom of the named type, and that atom's canonical form is returned.
        if(!isAtomicType(dataType))
        {
            try
            {
                return getDefaultSerializer().deserializeNode(serialized.toString());
            }
            catch(Exception e)
            {
                throw new PmxException(106003, new Object[]{serialized}, e);
            }
        }
        else
        {
            return serializers.get(m_moduleDataEnv.getDefaultMessageType()).getAtomBridge().getC14NForm(serializers.get(m_moduleDataEnv.getDefaultMessageType()).convertToAtom(dataType.getName(), serialized));
        }
    }

    public Object convert(Object value, XmlDataType dataType, PmxDataMessageTypes msgType)
    {
        @SuppressWarnings("unchecked")
        IpmxGenxSerializerImpl ser = serializers.get(msgType);
        // Atomic types, LIST included, go through convertAtom with the target type; everything
        // else uses the serializer's general conversion, which takes no type.
        if(isAtomicType(dataType))
            return ser.convertAtom(value, dataType);
        return ser.convert(value);
    }

    public boolean compareTypes(QName typeName, PmxDataEnv dataEnv, boolean isElement) throws PmxException
    {
    
        // Delegates to the module class's static comparison, passing this environment as the first
        // side; the cast requires the other environment to be a PmxGenxDataEnv.
        return IpmxGenxDataEnvImpl.compareTypes(typeName, this, (PmxGenxDataEnv) dataEnv, isElement);
    }

    public SchemaComponentCache getCache()
    {
        return componentCache;
    }

    public void setXSLTSchemaResolver(Object schemaResolver)
    {
        
    }
    /**
     * Comes from the module environment, since this class keeps no resolver of its own.
     */
    public SchemaResolver getXSLTSchemaResolver()
    {
        return m_moduleDataEnv.getXSLTSchemaResolver();
    }

    public PmxGenxDataEnv newProcessDataEnv(String processURI,
            PmProcess process, Object schemaCache) {
        return null;
    }
}
