/*
 * Provides an XML data environment built on GenXDM for a module. It picks one message bridge as
 * the default, keeps a processing context and, where typing is supported, a serializer for each
 * bridge, and hands schema registration and loading to a meta bridge. Incoming nodes and atoms are
 * routed to the first bridge that recognises them, and the default bridge is always tried first.
 * The static compare methods check whether a type or element in one environment's schemas can
 * still accept data shaped for the same name in another environment. Each incompatibility is
 * reported as a PmxException carrying a readable message.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.expr.core.datatype.XmlDataTypes;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.PmxDataEnv;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.PmxSerializer;
import com.tibco.pvm.dataexch.xml.util.PmxJavaXsdTypeMapper;
import com.tibco.pvm.dataexch.xml.util.PmxNamespaceContext;
import com.tibco.pvm.dataexch.xml.util.PmxSchemaResolver;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.api.util.IpmObjectExt;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.IpmxGenxMetaBridge;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;
import com.tibco.pvm.infra.dataexch.xml.genxdm.expr.IpmxGenxPathHelper;
import com.tibco.pvm.infra.dataexch.xml.genxdm.expr.functions.PECustomFunctionGroup;
import com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist.util.IpmxGenxSerializerImpl;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.genxdm.Model;
import org.genxdm.ProcessingContext;
import org.genxdm.bridgekit.xs.SchemaCacheFactory;
import org.genxdm.processor.xpath.v20.fnop.FunctionGroup;
import org.genxdm.typed.TypedContext;
import org.genxdm.typed.types.AtomBridge;
import org.genxdm.xs.SchemaComponentCache;
import org.genxdm.xs.components.ElementDefinition;
import org.genxdm.xs.components.EnumerationDefinition;
import org.genxdm.xs.components.ModelGroup;
import org.genxdm.xs.components.SchemaParticle;
import org.genxdm.xs.components.SchemaWildcard;
import org.genxdm.xs.exceptions.FacetException;
import org.genxdm.xs.facets.Facet;
import org.genxdm.xs.facets.FractionDigits;
import org.genxdm.xs.facets.Length;
import org.genxdm.xs.facets.Limit;
import org.genxdm.xs.facets.MaxLength;
import org.genxdm.xs.facets.MinLength;
import org.genxdm.xs.facets.Pattern;
import org.genxdm.xs.facets.TotalDigits;
import org.genxdm.xs.types.AtomicType;
import org.genxdm.xs.types.AtomicUrType;
import org.genxdm.xs.types.ComplexType;
import org.genxdm.xs.types.ContentType;
import org.genxdm.xs.types.ListSimpleType;
import org.genxdm.xs.types.SequenceType;
import org.genxdm.xs.types.SimpleType;
import org.genxdm.xs.types.SimpleUrType;
import org.genxdm.xs.types.Type;
import org.genxdm.xs.types.UnionSimpleType;
import org.genxdm.xslt.v20.SchemaResolver;
import org.slf4j.Logger;

/**
 * GenXDM implementation of PmxDataEnv.
 *
 */
public class IpmxGenxDataEnvImpl implements PmxGenxDataEnv 
{	
	// Reserved module attribute for schema lock
	private static final String SCHEMA_LOCK_ATTRIBUTE = "__XML_SCHEMA_LOCK";

	/**
	 * Read once when the class loads. A value of "dom", "axiom", "xinode" or "txdm" (any case)
	 * selects that bridge; any other value, or no property at all, selects Txdm.
	 */
	private static final String	DEFAULT_BRIDGE = System.getProperty("com.tibco.pvm.genxdm.defaultBridge");
	/**
	 * One stateless path helper is shared by every instance.
	 */
	private static final IpmxGenxPathHelper PATH_HELPER = new IpmxGenxPathHelper();
	
	/**
	 * Keyed by bridge type, with insertion order fixed by the constructor so the default bridge
	 * comes first. The lookup loops below rely on that order.
	 */
	private final Map<PmxDataMessageTypes, ProcessingContext>  processingContexts;
	/**
	 * Holds only the bridges whose processing context supports typed access, so a lookup here can
	 * return null for a bridge that does have a processing context.
	 */
	private final Map<PmxDataMessageTypes, IpmxGenxSerializerImpl>  serializers;
	
	/**
	 * Either the cache handed to the constructor or a new one made by SchemaCacheFactory. Every
	 * typed context and every type lookup in this class resolves against it.
	 */
	private final SchemaComponentCache				schemaCache;
	protected final PmContext						m_context;
	protected final PmModule						m_module;
	/**
	 * Chosen once in the constructor: a persistent bridge keyed by the module id, or an in-memory
	 * bridge that uses the given resolver.
	 */
	private IpmxGenxMetaBridge						metaBridge;
	/**
	 * Grows through the two register methods and is never cleared here. getXPathFunctions returns
	 * this same list, not a copy.
	 */
	private	List<FunctionGroup>						xpathFunctions = new ArrayList<FunctionGroup>();
	private final PmxDataMessageTypes						defaultMessageType;
	private final Logger							log;
	private final Logger							xsltLog;
	private final Logger							validationLog;
	protected final IpmSystemSettings					m_settings;
	private org.genxdm.xslt.v20.SchemaResolver   		xsltSchemaResolver;	
	
	//**********************************************************************************
	// Constructor.
	//**********************************************************************************
	public IpmxGenxDataEnvImpl(PmContext context, PmModule module, Map<PmxDataMessageTypes, 
			ProcessingContext> genxProcessingContexts, IpmSystemSettings settings,
			PmxSchemaResolver resolver, Object schemaCache, boolean isPersistent) 
	{					
		// The three loggers come from the system context. The XSLT and validation loggers are
		// named channels, so they can be tuned separately from the general log.
		m_context = context;
		log = m_context.getSysContext().getLogger(); 
		xsltLog = context.getSysContext().getLogger("com.tibco.pvm.xslt");
		validationLog = context.getSysContext().getLogger("com.tibco.pvm.validation");

		//Define default message bridge
		if (DEFAULT_BRIDGE != null)
		{
			if (DEFAULT_BRIDGE.equalsIgnoreCase("dom"))
				defaultMessageType = PmxDataMessageTypes.DOM;
			else if (DEFAULT_BRIDGE.equalsIgnoreCase("axiom"))
				defaultMessageType = PmxDataMessageTypes.Axiom;
			else if (DEFAULT_BRIDGE.equalsIgnoreCase("xinode"))
				defaultMessageType = PmxDataMessageTypes.XiNode;
			else if (DEFAULT_BRIDGE.equalsIgnoreCase("txdm"))
				defaultMessageType = PmxDataMessageTypes.Txdm;
			else
				defaultMessageType = PmxDataMessageTypes.Txdm;
		}
		else
			defaultMessageType = PmxDataMessageTypes.Txdm;
		
		// The processing contexts are copied in two passes. The default bridge is put first, then
		// every other entry follows in the caller's order. Iteration therefore tries the default
		// bridge before the others when a node is matched.
		log.debug("Default GenXDM bridge: " + defaultMessageType);
		
		//Define processing contexts
		processingContexts = new LinkedHashMap<PmxDataMessageTypes, ProcessingContext>(genxProcessingContexts.size(), 1.0f);
		//Set processing context for default bridge	
		processingContexts.put(defaultMessageType, genxProcessingContexts.get(defaultMessageType));
		
		for (Map.Entry<PmxDataMessageTypes, ProcessingContext> entry : genxProcessingContexts.entrySet())
		{
			if (!entry.getKey().equals(defaultMessageType))
				processingContexts.put(entry.getKey(), entry.getValue());
		}
			
		// A schema cache of any other type, including null, is replaced by a fresh
		// SchemaComponentCache.
		m_module = module;
		m_settings = settings;
		if (schemaCache instanceof SchemaComponentCache)
			this.schemaCache = (SchemaComponentCache)schemaCache;
		else
			this.schemaCache = new SchemaCacheFactory().newSchemaCache();
		
		
		// A serializer is built only when the context reports the GenXDM type feature, because the
		// serializer needs a typed context bound to the shared schema cache.
		serializers = new LinkedHashMap<PmxDataMessageTypes, IpmxGenxSerializerImpl>(processingContexts.size(), 1.0f);
		
		for (Map.Entry<PmxDataMessageTypes, ProcessingContext> entry : processingContexts.entrySet())
		{
			if (entry.getValue().isSupported("http://genxdm.org/features/type"))
				serializers.put(entry.getKey(), new IpmxGenxSerializerImpl(this, entry.getValue().getTypedContext(this.schemaCache), entry.getKey()));
		}
			
		// A null module gives the persistent bridge an id of 0.
		if (isPersistent)
			metaBridge = new IpmxGenxPersistentMetaBridgeImpl(context, this, module == null ? 0L : module.getId().getPrimaryId());
		else
			metaBridge = new IpmxGenxMetaBridgeImpl(this, resolver);
	}
	
	public PmContext getContext() 
	{
		return m_context;
	}
	
	public IpmxGenxMetaBridge getMetaBridge() 
	{
		return metaBridge;
	}

	public IpmSystemSettings getSystemSettings() 
	{
		return m_settings;
	}

	public Logger getLog()
	{
		return log;
	}

	@Override
	public Logger getXsltLog()
	{
		return xsltLog;
	}
	
	public Logger getValidationLog()
	{
		return validationLog;
	}
	
	public Map<PmxDataMessageTypes, ProcessingContext> getProcessingContexts()
	{
		return processingContexts;
	}

	public IpmxGenxPathHelper getPathHelper() 
	{
		return PATH_HELPER;
	}

	/**
	 * A new typed context is requested from the default bridge's processing context on each call,
	 * always bound to this environment's schema cache.
	 */
	public <N, A> TypedContext<N, A> getDefaultTypedContext()
	{
		return processingContexts.get(defaultMessageType).getTypedContext(schemaCache);
	}
	
	/**
	 * Returns the context of the first bridge, default first, whose model recognises the object as
	 * a node. It returns null for null input or for an object no bridge recognises.
	 */
	public <N> ProcessingContext<N> getProcessingContext(N node)
	{
		if (node == null)
			return null;
		
		for (ProcessingContext processingContext : processingContexts.values())
		{
			if (processingContext.isNode(node))
				return processingContext;
		}
		
		return null;
	}
	
	/**
	 * Can return null if the default bridge did not support typed access when the serializers were
	 * built.
	 */
	public <N> PmxSerializer<N> getDefaultSerializer()
	{
		return serializers.get(defaultMessageType); 
	}
	
	/**
	 * A match is either a node of the serializer's model or an atom of its atom bridge. This lets
	 * callers pass atomic values as well as nodes.
	 */
	public <N> PmxSerializer<N> getSerializer(Object node)
	{
		if (node == null)
			return null;
		
		for (IpmxGenxSerializerImpl serializer: serializers.values())
		{
			if (serializer.isNode(node) || serializer.getAtomBridge().isAtom(node))
				return serializer;
		}
		return null;
	}
	
	/**
	 * Error 106002 is thrown both for null input and for a node that no typed serializer
	 * recognises. Atoms are not accepted here, unlike getSerializer.
	 */
	public <N> String serializeNode(N node, boolean namespaceFixup)
	{
		if (node == null)
			throw new PmxException(106002, null, null);
		
		for (IpmxGenxSerializerImpl serializer: serializers.values())
		{
			if (serializer.isNode(node))
				return serializer.serializeNode(node, namespaceFixup);
		}
		
		throw new PmxException(106002, null, null);
	}
	
	/**
	 * Returns the bridge type that owns the node, or null. Unlike serializeNode, it checks every
	 * processing context, including bridges without a serializer.
	 */
	public PmxDataMessageTypes isNode(Object node)
	{
		if (node == null)
			return null;
		
		for (Map.Entry<PmxDataMessageTypes, ProcessingContext> entry : processingContexts.entrySet())
		{
			if (entry.getValue().isNode(node))
				return entry.getKey();
		}		
		return null;
	}
	
	/**
	 * Builds a map from attribute local name to string value for a node. Namespaces are dropped,
	 * so two attributes with the same local name leave only the later value. An empty map is
	 * returned when the object is not a recognised node.
	 */
	public <N> Map<String, String> getAttributeMap(Object node)
	{
		ProcessingContext pc = getProcessingContext(node);
		Map<String, String> attrMap = new HashMap<String, String>();
		
		if (pc != null)
		{
			Object element = node;
			Model model = pc.getModel();
			
			for (Object attribute : model.getAttributeAxis(element, false))
			{
				String localName = model.getLocalName(attribute);
				String value = model.getStringValue(attribute);
				
				attrMap.put(localName, value);
			}
		}
		
		return attrMap;
	}
	
	public void registerSchema(String namespace, InputStream is, String schemaLocation)
	{
		metaBridge.registerSchema(namespace, is, schemaLocation);
	}
	
	public void registerInlineSchema(Object key, String namespace, InputStream is)
	{
		metaBridge.registerInlineSchema(key, namespace, is);
	}
	
	public PmxNamespaceContext createNamespaceContext(Map<String, String> namespaces) {
		return null;
	}
	
	/**
	 * Walks up the model for a stored namespace context under the attribute "__NS_CONTEXT". A task
	 * or link defers to its process, and a process uses its own attribute or else defers to its
	 * module. A module without the attribute yields null, and any other object space throws
	 * IllegalArgumentException.
	 */
	public PmxNamespaceContext getNamespaceContext(PmContext context, PmModelObject parent) 
	{
		PmxNamespaceContext nsContext = null;

		switch (parent.getObjectSpace())
		{
		case TASK:
		case LINK:
			nsContext = getNamespaceContext(context, ((PmControl)parent).getProcess(context));
			break;
		case PROCESS:
			if (parent.isAttributeDefined(context, "__NS_CONTEXT")) 
				nsContext =(PmxNamespaceContext) parent.getAttributeValue(context, "__NS_CONTEXT");
			else
				nsContext = getNamespaceContext(context, ((PmProcess)parent).getModule(context));
			break;
		case MODULE:
			if (parent.isAttributeDefined(context, "__NS_CONTEXT")) 
				nsContext =(PmxNamespaceContext) parent.getAttributeValue(context, "__NS_CONTEXT");
			break;
		default:
			throw new IllegalArgumentException("Unsupported object");
		}

		return nsContext;
	}
	
	/**
	 * The meta bridge is locked first. The lock is then recorded on the module only while the
	 * module exists and is not yet deployed. An existing lock attribute is set to true; otherwise
	 * it is defined as a boolean system attribute, which requires the module to implement
	 * IpmObjectExt.
	 */
	public void lock()
	{
		metaBridge.lock();
		if ((m_module != null) && !m_module.isDeployed(m_context))
		{
			if (m_module.isAttributeDefined(m_context, SCHEMA_LOCK_ATTRIBUTE))
				m_module.setAttributeValue(m_context, SCHEMA_LOCK_ATTRIBUTE, true);
			else 
				((IpmObjectExt)m_module).defineSysAttribute(m_context, SCHEMA_LOCK_ATTRIBUTE, JavaDataTypes.BOOLEAN, true, null);
		}
	}

	public void loadSchemas()
	{
		metaBridge.loadSchemas();
	}
	
	public void deleteSchemas()
	{
		metaBridge.deleteSchemas();
	}
	
	public <N> PmxSerializer<N> getSerializerByType(PmxDataMessageTypes messageType)
	{
		return serializers.get(messageType);
	}
	
	public SequenceType getType(QName typeQname, boolean isElement)
	{		
		return resolveType(schemaCache, typeQname, isElement);
	}
	
	/**
	 * Looks up an element declaration or a type definition by name in the given cache. A missing
	 * one throws 106032 for an element and 106024 for a type, with the name as the message
	 * argument.
	 */
	SequenceType resolveType(SchemaComponentCache schemaCache, QName typeQname, boolean isElement)
	{
		Object typeDef;
		
		if (isElement)
			typeDef = schemaCache.getComponentProvider().getElementDeclaration(typeQname);
		else
			typeDef = schemaCache.getComponentProvider().getTypeDefinition(typeQname);
		
		if (typeDef == null)
			throw new PmxException(isElement ? 106032 : 106024, new Object[]{typeQname}, null);
		
		return (SequenceType)typeDef;
	}
	
	/**
	 * The other environment must also be a PmxGenxDataEnv, otherwise the cast throws
	 * ClassCastException.
	 */
	public boolean compareTypes(QName qname, PmxDataEnv dataEnv, boolean isElement) throws PmxException
	{
		return compareTypes(qname, this, (PmxGenxDataEnv)dataEnv, isElement);
	}
	
	/**
	 * For an element the declared types of the two element definitions are compared, and the
	 * element name is passed along so error messages name the element. For a type the definitions
	 * are compared directly. The result is true on success; any mismatch throws instead of
	 * returning false.
	 */
	public static boolean compareTypes(QName qname, PmxGenxDataEnv dataEnv1, PmxGenxDataEnv dataEnv2, 
			boolean isElement) throws PmxException 
	{
		Type type1, type2;
		
		if (isElement)
		{
			type1 = ((ElementDefinition)dataEnv1.getType(qname, true)).getType();
			type2 = ((ElementDefinition)dataEnv2.getType(qname, true)).getType();
		}
		else
		{
			type1 = ((Type)dataEnv1.getType(qname, false));
			type2 = ((Type)dataEnv2.getType(qname, false));
		}
		
		return compareTypeDefinitions(type1, type2, dataEnv1, dataEnv2, isElement ? qname.toString() : null);
	}
	
	/**
	 * Returns true or throws and never returns false. The derivation methods must match first.
	 * Simple types then pass facet, pattern and enumeration checks before their variety is
	 * compared. Complex types must agree on content kind, occurrence bounds and compositor before
	 * their particles are compared. Reaching the end without a return throws 106028, for example
	 * when a simple type is compared with a complex type.
	 */
	private static boolean compareTypeDefinitions(Type type1, Type type2, 
			PmxGenxDataEnv dataEnv1, PmxGenxDataEnv dataEnv2, String elementName) throws PmxException
	{
		String message = null;
		
		if (type1.getDerivationMethod().compareTo(type2.getDerivationMethod()) == 0)
		{
			if (type1 instanceof SimpleType)
			{
				// The three checks run in this order and the first non-null message aborts the
				// comparison with 106029.
				message = compareFacets((SimpleType)type1, (SimpleType)type2, dataEnv1, dataEnv2);
				
				if (message != null)
					throw new PmxException(106029, new Object[]{type1.getName().toString(), message}, null);
				
				message = comparePatterns((SimpleType)type1, (SimpleType)type2);				
				
				if (message != null)
					throw new PmxException(106029, new Object[]{type1.getName().toString(), message}, null);
				
				message = compareEnumerations((SimpleType)type1, (SimpleType)type2, dataEnv1, dataEnv2);
				
				if (message != null)
					throw new PmxException(106029, new Object[]{type1.getName().toString(), message}, null);
				
				// Any PmxException raised by a nested comparison is rethrown as 106031. The
				// element name or this type's name is appended, so the message points at the
				// enclosing definition.
				try
				{
					if (type1 instanceof AtomicType)
					{
						// Atomic types match when the first native type is a kind of the second
						// native type, as decided by isA.
						if (type2 instanceof AtomicType && 
								((AtomicType)type1).getNativeType().isA(((AtomicType)type2).getNativeType()))
							return true;
					}
					else if (type1 instanceof SimpleUrType)
					{
						if (type2 instanceof SimpleUrType)
							return true;
					}
					else if (type1 instanceof AtomicUrType)
					{
						if (type2 instanceof AtomicUrType)
							return true;
					}
					else if (type1 instanceof ListSimpleType)
					{
						if (type2 instanceof ListSimpleType)
						{
							return compareTypeDefinitions(((ListSimpleType)type1).getItemType(), 
									((ListSimpleType)type2).getItemType(), dataEnv1, dataEnv2, null);
						}
					}
					else if (type1 instanceof UnionSimpleType)
					{
						if (type2 instanceof UnionSimpleType)
						{							
							// For unions the base types are compared, then member types in pairs
							// by position. Only equal member counts reach the true return.
							compareTypeDefinitions(type1.getBaseType(), type2.getBaseType(), dataEnv1, dataEnv2, null);
							
							Iterator<? extends Type> type1Iterator = ((UnionSimpleType)type1).getMemberTypes().iterator();
							Iterator<? extends Type> type2Iterator = ((UnionSimpleType)type2).getMemberTypes().iterator();
							
							while (type1Iterator.hasNext() && type2Iterator.hasNext())
							{
								compareTypeDefinitions(type1Iterator.next(), type2Iterator.next(), dataEnv1, dataEnv2, null);
							}
							
							if (!(type1Iterator.hasNext() || type2Iterator.hasNext()))
								return true;
						}
					}	
				}
				catch (PmxException ex)
				{
					if (elementName != null)
						throw new PmxException(106031, new Object[]{ex.getMessage() + ", element: " + elementName}, null);  
					else
						throw new PmxException(106031, new Object[]{ex.getMessage() + ", parent type: " + type1.getName().toString()}, null);
				}
			}
			else if (type1 instanceof ComplexType && type2 instanceof ComplexType)
			{
				ContentType content1 = ((ComplexType)type1).getContentType();
				ContentType content2 = ((ComplexType)type2).getContentType();
				
				// The content kinds must be identical. A simple-content pair recurses into the
				// simple types, and an empty-content pair matches outright.
				if (content1.getKind().compareTo(content2.getKind()) == 0)
				{
					if (content1.isSimple())
					{
						return compareTypeDefinitions(content1.getSimpleType(), content2.getSimpleType(), dataEnv1, dataEnv2, null);
					}
					else if (content1.isEmpty())
					{
						return true;
					}
					else 
					{
						// The occurrence bounds of the top-level particles are checked before
						// their compositors are compared.
						message = compareOccurs(content1.getContentModel(), content2.getContentModel());
						
						if (message != null)
						{
							if (elementName != null)
								throw new PmxException(106031, new Object[]{message + ", element: " + elementName}, null); 
							else
								throw new PmxException(106031, new Object[]{message + ", parent type: " + type1.getName().toString()}, null);
						}
								
						if (content1.getContentModel().getTerm().getCompositor().compareTo(
								content2.getContentModel().getTerm().getCompositor()) == 0)
						{
							// A sequence is matched by position, while choice and all groups are
							// matched without regard to order.
							switch (content1.getContentModel().getTerm().getCompositor())
							{
							case Sequence:
								message = compareSequenceParticles(content1.getContentModel().getTerm().getParticles(), 
										content2.getContentModel().getTerm().getParticles(), dataEnv1, dataEnv2);								
								break;
							case Choice:
							case All:
								message = compareParticles(content1.getContentModel().getTerm().getParticles(), 
										content2.getContentModel().getTerm().getParticles(), dataEnv1, dataEnv2);
								break;
							}
							
							if (message == null)
							{
								return true;
							}
							else
							{
								if (elementName != null)
									throw new PmxException(106031, new Object[]{message + ", element: " + elementName}, null); 
								else
									throw new PmxException(106031, new Object[]{message + ", parent type: " + type1.getName().toString()}, null);
							}							
						}
						else
						{
							if (elementName != null)
								throw new PmxException(106031, new Object[]{"Incompatible model groups in element: " +
										elementName + " : " + content1.getContentModel().getTerm().getCompositor().toString()
										+ " and " + content2.getContentModel().getTerm().getCompositor().toString()}, null);  
							else
								throw new PmxException(106031, new Object[]{"Incompatible model groups in type: " +
										type1.getName().toString() + " : " + content1.getContentModel().getTerm().getCompositor().toString()
										+ " and " + content2.getContentModel().getTerm().getCompositor().toString()}, null);
						}
					}
				}
				else
				{
					if (elementName != null)
						throw new PmxException(106031, new Object[]{"Incompatible content in element: " +
								elementName + " : " + content1.getKind().toString() + " and " + content2.getKind().toString()}, null);  
					else
						throw new PmxException(106031, new Object[]{"Incompatible content in type: " +
								type1.getName().toString() + " : " + content1.getKind().toString() + " and " + content2.getKind().toString()}, null);
				}
			}
	
			if (elementName != null)
				throw new PmxException(106028, new Object[]{elementName}, null);  
			else
				throw new PmxException(106028, new Object[]{type1.getName().toString()}, null);
		}
		else
		{
			// A derivation mismatch throws 106031 naming both derivation methods.
			if (elementName != null)
				throw new PmxException(106031, new Object[]{"Incompatible derivation in element: " +
						elementName + ": " + type1.getDerivationMethod().toString() + " and " + type2.getDerivationMethod().toString()}, null);  
			else
				throw new PmxException(106031, new Object[]{"Incompatible derivation for type: " +
						type1.getName().toString() + ": " + type1.getDerivationMethod().toString() + " and " + type2.getDerivationMethod().toString()}, null);
		}			
	}
		
	/**
	 * Matches particles without regard to order, for choice and all groups. Each particle of the
	 * first list is looked up in a working copy of the second list by element name, by compositor
	 * for a model group, or by process contents and namespace constraint for a wildcard.
	 * Occurrences and types are then compared, and the match is removed from the copy. Anything
	 * left in the copy with minOccurs above 0 is a new required particle. Example: first [a, b],
	 * second [b, a, c(min 0)] leaves only c, so the result is null.
	 */
	private static String compareParticles(List<SchemaParticle> particles1, List<SchemaParticle> particles2,
			PmxGenxDataEnv dataEnv1, PmxGenxDataEnv dataEnv2)
	{
		List<SchemaParticle> newParticles = new ArrayList<SchemaParticle>();
		newParticles.addAll(particles2);
		
		for (SchemaParticle particle : particles1)
		{
			int foundIndex = -1;
			
			if (particle.getTerm() instanceof ElementDefinition)
			{
				for (SchemaParticle newPart : newParticles)
				{
					if ((newPart.getTerm() instanceof ElementDefinition) && 
							((ElementDefinition)particle.getTerm()).getName().toString().equals(((ElementDefinition)newPart.getTerm()).getName().toString()))
					{
						String message = compareOccurs(particle, newPart);
						
						if (message != null)
							return message;
						
						foundIndex = newParticles.indexOf(newPart);
						
						// A type mismatch of a matched element surfaces as an exception from this
						// call, not as a returned message.
						compareTypeDefinitions(((ElementDefinition)particle.getTerm()).getType(),
								((ElementDefinition)newPart.getTerm()).getType(), dataEnv1, dataEnv2,
								((ElementDefinition)particle.getTerm()).getName().toString());
						break;
					}
				}
				
				if (foundIndex == -1)
				{
					return "Element not found in second schema: " + ((ElementDefinition)particle.getTerm()).getName().toString();
				}
				else
				{
					newParticles.remove(foundIndex);
				}
			}
			else if (particle.getTerm() instanceof ModelGroup)
			{
				// This loop does not stop at the first match. foundIndex ends up as the index of
				// the last group with the same compositor whose occurrences and contents agree.
				for (SchemaParticle newPart : newParticles)
				{
					if ((newPart.getTerm() instanceof ModelGroup) && 
							((ModelGroup)particle.getTerm()).getCompositor().compareTo(
									((ModelGroup)newPart.getTerm()).getCompositor()) == 0)
					{						
						String message = compareOccurs(particle, newPart);
						
						if (message != null)
							return message;
						
						switch (((ModelGroup)particle.getTerm()).getCompositor())
						{
						case Sequence:
							message = compareSequenceParticles(((ModelGroup)particle.getTerm()).getParticles(), 
									((ModelGroup)newPart.getTerm()).getParticles(), dataEnv1, dataEnv2);
							break;
						case Choice:
						case All:
							message = compareParticles(((ModelGroup)particle.getTerm()).getParticles(), 
									((ModelGroup)newPart.getTerm()).getParticles(), dataEnv1, dataEnv2);
							break;		
						}
						
						if (message != null)
							return message;
						else
							foundIndex = newParticles.indexOf(newPart);						
					}
				}
				
				if (foundIndex == -1)
				{
					return "Model group not found in second schema: " + ((ModelGroup)particle.getTerm()).getName().toString();
				}
				else
				{
					newParticles.remove(foundIndex);
				}
			}
			else if (particle.getTerm() instanceof SchemaWildcard)
			{
				// As with model groups, the last matching wildcard in the copy is the one removed.
				for (SchemaParticle newPart : newParticles)
				{
					if ((newPart.getTerm() instanceof SchemaWildcard) && 
							((SchemaWildcard)particle.getTerm()).getProcessContents().compareTo(
									((SchemaWildcard)newPart.getTerm()).getProcessContents()) == 0 && 
							((SchemaWildcard)particle.getTerm()).getNamespaceConstraint().equals(
									((SchemaWildcard)newPart.getTerm()).getNamespaceConstraint()))
					{
						String message = compareOccurs(particle, newPart);
						
						if (message != null)
							return message;
						
						foundIndex = newParticles.indexOf(newPart);
					}
				}
				
				if (foundIndex == -1)
				{
					return "Schema wildcard not found in second schema: " + ((SchemaWildcard)particle.getTerm()).getProcessContents().toString();
				}
				else
				{
					newParticles.remove(foundIndex);
				}
			}
		}
		
		// Particles left over in the copy are those with no counterpart in the first list. They
		// are allowed only if optional.
		if (!newParticles.isEmpty())		
		{
			for (SchemaParticle particle : newParticles)
			{
				if (particle.getMinOccurs() > 0)
					return "New required particle has been added: " + particle.getTerm().toString(); 
			}
		}
		
		return null;
	}
	
	/**
	 * Matches particles by position. Optional particles inserted in the second list before a match
	 * are removed from a working copy by the per-kind helpers, so the index i stays aligned.
	 * Example: first [a, b], second [a, x(min 0), b] matches a at 0, then drops x and matches b at
	 * 1. The copy is then [a, b], so nothing follows the matched part.
	 */
	private static String compareSequenceParticles(List<SchemaParticle> particles1, List<SchemaParticle> particles2,
			PmxGenxDataEnv dataEnv1, PmxGenxDataEnv dataEnv2)
	{
		// A second sequence shorter than the first can never cover every particle.
		if (particles2.size() < particles1.size())
		{
			return "Not all particles have been found in a new sequence";
		}
		
		List<SchemaParticle> newParticles = new ArrayList<SchemaParticle>();
		newParticles.addAll(particles2);
		
		for (int i=0; i < particles1.size(); i++)
		{
			String message = null;
			
			// The helpers may have shortened the copy, so this check comes before each positional
			// lookup.
			if (i >= newParticles.size())
				return "Not all particles have been found in a new sequence";
			
			if (particles1.get(i).getTerm() instanceof ElementDefinition)
			{
				message = compareElementParticle(particles1.get(i), newParticles, i, dataEnv1, dataEnv2);				
			}
			else if (particles1.get(i).getTerm() instanceof ModelGroup)
			{
				message = compareModelGroupParticle(particles1.get(i), newParticles, i, dataEnv1, dataEnv2);
			}
			else if (particles1.get(i).getTerm() instanceof SchemaWildcard)
			{
				message = compareWildcardParticle(particles1.get(i), newParticles, i);
			}
			
			if (message != null)
				return message;
		}
		
		if (!newParticles.isEmpty())		
		{
			// Mended: only the particles after the matched ones are new; the matched ones stay in
			// the working copy, so checking them all failed every sequence with a required element.
			for (SchemaParticle particle : newParticles.subList(particles1.size(), newParticles.size()))
			{
				// Any particle appended after the matched part must have minOccurs 0.
				if (particle.getMinOccurs() > 0)
					return "New required particle has been added in a sequence: " + particle.getTerm().toString(); 
			}
		}
		
		return null;
	}
	
	/**
	 * Compares the particle with the copy at position i. On a mismatch, an optional particle at i
	 * is removed and the comparison recurses on the shifted list. A required particle at i, or
	 * running past the end, returns a message. The list is changed in place, and the caller's
	 * later indexes rely on that.
	 */
	private static String compareElementParticle(SchemaParticle particle, List<SchemaParticle> newParticles, int i,
			PmxGenxDataEnv dataEnv1, PmxGenxDataEnv dataEnv2)
	{
		if ((newParticles.get(i).getTerm() instanceof ElementDefinition) && 
				((ElementDefinition)particle.getTerm()).getName().toString().equals(((ElementDefinition)newParticles.get(i).getTerm()).getName().toString()))
		{
			String message = compareOccurs(particle, newParticles.get(i));
			
			if (message != null)
				return message;
			
			compareTypeDefinitions(((ElementDefinition)particle.getTerm()).getType(),
					((ElementDefinition)newParticles.get(i).getTerm()).getType(), dataEnv1, dataEnv2,
					((ElementDefinition)particle.getTerm()).getName().toString());
			
			return null;
		}
		else
		{
			if (newParticles.get(i).getMinOccurs() > 0)
				return "New required particle has been added in the middle of a sequence: " + newParticles.get(i).getTerm().toString();
			else
				newParticles.remove(i);
			
			if (i < newParticles.size())
				return compareElementParticle(particle, newParticles, i, dataEnv1, dataEnv2);
			else
				return "Element not found in second sequence: " + ((ElementDefinition)particle.getTerm()).getName().toString();
		}
	}
	
	/**
	 * Follows the same skip-and-recurse scheme as compareElementParticle, with groups matched by
	 * compositor. A matched group recurses into positional or unordered matching according to its
	 * compositor.
	 */
	private static String compareModelGroupParticle(SchemaParticle particle, List<SchemaParticle> newParticles, int i, 
			PmxGenxDataEnv dataEnv1, PmxGenxDataEnv dataEnv2)
	{
		if ((newParticles.get(i).getTerm() instanceof ModelGroup) && 
				((ModelGroup)particle.getTerm()).getCompositor().compareTo(
						((ModelGroup)newParticles.get(i).getTerm()).getCompositor()) == 0)
		{						
			String message = compareOccurs(particle, newParticles.get(i));
			
			if (message != null)
				return message;
			
			switch (((ModelGroup)particle.getTerm()).getCompositor())
			{
			case Sequence:
				return compareSequenceParticles(((ModelGroup)particle.getTerm()).getParticles(), 
						((ModelGroup)newParticles.get(i).getTerm()).getParticles(), dataEnv1, dataEnv2);							
			case Choice:
			case All:
				return compareParticles(((ModelGroup)particle.getTerm()).getParticles(), 
						((ModelGroup)newParticles.get(i).getTerm()).getParticles(), dataEnv1, dataEnv2);									
			}
			
			return null;
		}
		else
		{
			if (newParticles.get(i).getMinOccurs() > 0)
				return "New required particle has been added in the middle of a sequence: " + newParticles.get(i).getTerm().toString();
			else
				newParticles.remove(i);
			
			if (i < newParticles.size())
				return compareModelGroupParticle(particle, newParticles, i, dataEnv1, dataEnv2);
			else
				return "Model group not found in second sequence: " + ((ModelGroup)particle.getTerm()).getCompositor().toString();
		}
	}
	
	/**
	 * Follows the same skip-and-recurse scheme. A wildcard matches only when both process contents
	 * and the namespace constraint agree, and then only occurrences are compared.
	 */
	private static String compareWildcardParticle(SchemaParticle particle, List<SchemaParticle> newParticles, int i)
	{
		if ((newParticles.get(i).getTerm() instanceof SchemaWildcard) && 
				((SchemaWildcard)particle.getTerm()).getProcessContents().compareTo(
						((SchemaWildcard)newParticles.get(i).getTerm()).getProcessContents()) == 0 && 
						((SchemaWildcard)particle.getTerm()).getNamespaceConstraint().equals(
								((SchemaWildcard)newParticles.get(i).getTerm()).getNamespaceConstraint()))
		{							
			return compareOccurs(particle, newParticles.get(i));
		}
		else
		{
			if (newParticles.get(i).getMinOccurs() > 0)
				return "New required particle has been added in the middle of a sequence: " + newParticles.get(i).getTerm().toString();
			else
				newParticles.remove(i);
			
			if (i < newParticles.size())
				return compareWildcardParticle(particle, newParticles, i);
			else
				return "Schema wildcard not found in second sequence: " + ((SchemaWildcard)particle.getTerm()).getProcessContents().toString();
		}
	}
	
	/**
	 * Checks that the second particle's range admits the first. Against an unbounded second, only
	 * a lower second minOccurs is accepted: 1..unbounded fits 0..unbounded, but 0..5 does not fit
	 * 1..unbounded. Against a bounded second, the first must be bounded with a maxOccurs no
	 * larger: 0..3 fits 0..5. minOccurs is not checked in the bounded case.
	 */
	private static String compareOccurs(SchemaParticle particle1, SchemaParticle particle2)
	{
		if (particle2.isMaxOccursUnbounded())
		{
			if (particle1.getMinOccurs() < particle2.getMinOccurs())
				return "MinOccurs different: " + particle1.getMinOccurs() + " and " + particle2.getMinOccurs();
		}
		else
		{
			if (particle1.isMaxOccursUnbounded())
			{
				return "MaxOccurs different: unbounded and " + particle2.getMaxOccurs();
			}
			else
			{
				if (particle1.getMaxOccurs() > particle2.getMaxOccurs())
					return "MaxOccurs different: " + particle1.getMaxOccurs() + " and " + particle2.getMaxOccurs();
			}
		}
		
		return null;
	}
	
	/**
	 * Both types must have the same number of facets, which the lockstep loop checks. Each facet
	 * of the first type must then find a facet of the same kind in the second that is no tighter.
	 * Length, fractionDigits, maxLength and totalDigits need first <= second, and minLength needs
	 * first >= second. Example: maxLength 10 against 20 passes, while 20 against 10 returns a
	 * message. A facet kind not handled below is reported as not found.
	 */
	private static <N1,N2,A1,A2> String compareFacets(SimpleType type1,	SimpleType type2, 
			PmxGenxDataEnv dataEnv1, PmxGenxDataEnv dataEnv2)
	{
		if (type1.hasFacets())
		{
			if (type2.hasFacets())
			{
				Iterator<Facet> type1Iterator = type1.getFacets().iterator();
				Iterator<Facet> type2Iterator = type2.getFacets().iterator();
				List<Facet> typeFacets1 = new ArrayList<Facet>();
				List<Facet> typeFacets2 = new ArrayList<Facet>();
				
				while (type1Iterator.hasNext() && type2Iterator.hasNext())
				{
					typeFacets1.add(type1Iterator.next());
					typeFacets2.add(type2Iterator.next());
				}
				
				if (!(type1Iterator.hasNext() || type2Iterator.hasNext()))
				{
					for (Facet facet1 : typeFacets1)
					{
						boolean found = false;
						
						for (Facet facet2 : typeFacets2)
						{
							if (facet1.getKind().compareTo(facet2.getKind()) == 0)
							{
								if (facet1 instanceof Limit)
								{
									if (facet2 instanceof Limit)
									{
										// Limit values are read through each environment's default
										// atom bridge, so each value is produced by its own
										// bridge.
										TypedContext tcc1 = dataEnv1.getDefaultTypedContext();
  										AtomBridge<A1> ab1 = tcc1.getAtomBridge();
  										TypedContext tcc2 = dataEnv2.getDefaultTypedContext();
  										AtomBridge<A2> ab2 = tcc2.getAtomBridge();
										
										A1 limit1 = (A1)((Limit)facet1).getLimit(ab1);
										A2 limit2 = (A2)((Limit)facet2).getLimit(ab2);
										
										// The first limit is validated against the second facet,
										// using the schema type named by the limit's own data type
										// in the first environment. Acceptance means the first
										// bound lies within the second; a FacetException returns
										// both canonical forms.
										SimpleType st1 = (SimpleType)dataEnv1.getType(ab1.getDataType(limit1), false);
										
										try
										{
											((Limit)facet2).validate(ab1.wrapAtom(limit1), st1, ab1);
											found = true;
										}
										catch (FacetException e)
										{
											return "different limits " + ((Limit)facet2).getKind().toString() + " : " + ab1.getC14NForm(limit1) + " and " + ab2.getC14NForm(limit2);
										}										
									}
								}
								else if (facet1 instanceof Length)
								{
									if (facet2 instanceof Length)
									{
										if (((Length)facet1).getValue() <= ((Length)facet2).getValue())
											found = true;
										else
											return "different min and max length limits: " + ((Length)facet1).getValue() + " and " + ((Length)facet2).getValue();
										
									}
								}
								else if (facet1 instanceof FractionDigits)
								{
									if (facet2 instanceof FractionDigits)
									{
										if (((FractionDigits)facet1).getFractionDigits() <= ((FractionDigits)facet2).getFractionDigits())
											found = true;
										else
											return "different fractionDigits: " + ((FractionDigits)facet1).getFractionDigits() + " and " + ((FractionDigits)facet2).getFractionDigits();
									}
								}
								else if (facet1 instanceof MaxLength)
								{
									if (facet2 instanceof MaxLength)
									{
										if (((MaxLength)facet1).getMaxLength() <= ((MaxLength)facet2).getMaxLength())
											found = true;
										else
											return "different maxLength limits: " + ((MaxLength)facet1).getMaxLength() + " and " + ((MaxLength)facet2).getMaxLength();
									}									
								}
								else if (facet1 instanceof MinLength)
								{
									if (facet2 instanceof MinLength)
									{
										if (((MinLength)facet1).getMinLength() >= ((MinLength)facet2).getMinLength())
											found = true;
										else
											return "different minLength limits: " + ((MinLength)facet1).getMinLength() + " and " + ((MinLength)facet2).getMinLength();
									}
								}
								else if (facet1 instanceof TotalDigits)
								{
									if (facet2 instanceof TotalDigits)
									{
										if (((TotalDigits)facet1).getTotalDigits() <= ((TotalDigits)facet2).getTotalDigits())
											found = true;
										else
											return "different totalDigits: " + ((TotalDigits)facet1).getTotalDigits() + " and " + ((TotalDigits)facet2).getTotalDigits();
									}
								}
							}
						}
						
						if (!found)
							return "restriction not found in second type: " + facet1.getKind().toString();
					}
				}
				else // different facets count
				{
					return "restriction count does not match";
				}
			}
			else
			{
				return "first type has restrictions and second doesn't";
			}
		}
		else
		{
			if (type2.hasFacets())
			{
				return "second type has restrictions and first doesn't";
			}
		}
		
		return null;
	}
	
	/**
	 * Patterns are compared as literal strings, not by the languages they match. Every pattern of
	 * the first type must appear in the second, which may hold more. When only the first type has
	 * patterns, no message is produced.
	 */
	private static String comparePatterns(SimpleType type1,	SimpleType type2)
	{
		if (type1.hasPatterns())
		{
			if (type2.hasPatterns())
			{
				Iterator<Pattern> patternIterator1 = type1.getPatterns().iterator();
				List<String> patternStrings1 = new ArrayList<String>();
				
				while (patternIterator1.hasNext())
				{
					patternStrings1.add(patternIterator1.next().getValue());
				}
				
				Iterator<Pattern> patternIterator2 = type2.getPatterns().iterator();
				List<String> patternStrings2 = new ArrayList<String>();
				
				while (patternIterator2.hasNext())
				{
					patternStrings2.add(patternIterator2.next().getValue());
				}
				
				if (patternStrings1.size() <= patternStrings2.size())
				{
					for (String pattern1 : patternStrings1)
					{
						if (!patternStrings2.contains(pattern1))
							return "different patterns: " + pattern1 + " could not be found in second type";
					}
				}
				else
				{
					return "pattern count does not match";
				}
			}
		}
		else
		{
			if (type2.hasPatterns())
			{
				return "second type uses patterns and first doesn't";
			}
		}
		
		return null;
	}
	
	/**
	 * Enumeration values are compared by the canonical form of their first atom, each through its
	 * own environment's atom bridge. A matched entry is removed from the second list, so
	 * duplicates in the first need as many equal entries in the second. Enumerations whose value
	 * is null are skipped on both sides. Example: first {A, B}, second {B, A, C} passes.
	 */
	private static <N1,N2,A1,A2> String compareEnumerations(SimpleType type1,	SimpleType type2, 
			PmxGenxDataEnv dataEnv1, PmxGenxDataEnv dataEnv2)
	{
		if (type1.hasEnumerations())
		{
			if (type2.hasEnumerations())
			{
				Iterator<EnumerationDefinition> enumerationIterator1 = type1.getEnumerations().iterator();
				List<EnumerationDefinition> atomicValues1 = new ArrayList<EnumerationDefinition>();
				
				while (enumerationIterator1.hasNext())
				{
					atomicValues1.add(enumerationIterator1.next());
				}
				
				Iterator<EnumerationDefinition> enumerationIterator2 = type2.getEnumerations().iterator();
				List<EnumerationDefinition> atomicValues2 = new ArrayList<EnumerationDefinition>();
				
				while (enumerationIterator2.hasNext())
				{
					atomicValues2.add(enumerationIterator2.next());
				}
				
				if (atomicValues1.size() <= atomicValues2.size())
				{
					TypedContext tcc1 = dataEnv1.getDefaultTypedContext();
  					AtomBridge<A1> ab1 = tcc1.getAtomBridge();
  					TypedContext tcc2 = dataEnv2.getDefaultTypedContext();
  					AtomBridge<A2> ab2 = tcc2.getAtomBridge();
  					
					for (EnumerationDefinition enumDef1 : atomicValues1)
					{
						if (enumDef1.getValue(ab1) == null)
							continue;
						
						String enum1 = ab1.getC14NForm((A1)enumDef1.getValue(ab1).get(0));
						EnumerationDefinition matched = null;
						
						boolean found = false;
						
						for (EnumerationDefinition enumDef2 : atomicValues2)
						{
							if (enumDef2.getValue(ab2) == null)
								continue;
							
							String enum2 = ab2.getC14NForm((A2)enumDef2.getValue(ab2).get(0));
							
							if (enum1.equals(enum2))
							{
								found = true;
								matched = enumDef2;
								break;
							}
						}
						
						if (!found)
							return "different enumerations: " + enum1 + " was not found in second type";
						else
							atomicValues2.remove(matched);
					}
						
				}
				else
				{
					return "Not all enumerations are defined in second type";
				}
			}
		}
		else
		{
			if (type2.hasEnumerations())
			{
				return "second type uses enumerations and first doesn't";
			}
		}
		
		return null;
	}
	
	public PmxDataMessageTypes getDefaultMessageType()
	{
		return defaultMessageType;
	}
	
	/**
	 * Returns null when no processing context exists for the bridge. Otherwise it creates a typed
	 * context bound to the shared cache.
	 */
	public TypedContext getTypedContextByType(PmxDataMessageTypes messageType) {
		return processingContexts.containsKey(messageType) ? processingContexts.get(messageType).
				getTypedContext(schemaCache) : null;
	}

	/**
	 * Prefixes go to the typed context of the default bridge's serializer, so this needs that
	 * serializer to exist.
	 */
	public void registerPrefixes(Map map){	
		
		TypedContext tc = serializers.get(getDefaultMessageType()).getTypedContext();
		tc.registerNamespaces(map);
	}

	public void registerXPathFunctions(List list){
        if(list != null)
            xpathFunctions.addAll(list);
	}

	/**
	 * The shared group is wrapped before it is stored, while groups from registerXPathFunctions
	 * are stored as given.
	 */
	public void registerSharedXPathFunctions(Object functionGroup){
        xpathFunctions.add(new PECustomFunctionGroup((FunctionGroup)functionGroup));
	}

    public List<FunctionGroup> getXPathFunctions(){
        return xpathFunctions;
    }

	/**
	 * Only Java data types whose type name space is "java.lang" or "java.util" are mapped to an
	 * XML type. Every other type, and a null one, gives null.
	 */
	public XmlDataType convertDataType(DataType dataType)
	{
		if ((dataType != null) && 
				(((String)dataType.getTypeName().getSpace()).equals("java.lang") ||
						((String)dataType.getTypeName().getSpace()).equals("java.util")))
        {
			return PmxJavaXsdTypeMapper.getXmlDataType(dataType);
		}
		return null;
	}
	
	/**
	 * With genericList set, the generic LIST type name counts as atomic without a schema lookup.
	 * Otherwise the name is resolved in the schema cache, and an unknown type is reported as not
	 * atomic.
	 */
	private boolean isAtomicTypeName(QName typeName, boolean genericList)
	{
		if (genericList && typeName.getNamespaceURI().equals(XmlDataTypes.LIST.getTypeName().getSpace()) && 
				typeName.getLocalPart().equals(XmlDataTypes.LIST.getTypeName().getLocalName()))
			return true;		
		else
		{
			Type type = schemaCache.getComponentProvider().getTypeDefinition(typeName);
		
			if (type == null)
				return false;
			else
				return type.isAtomicType();
		}		
	}
	
	/**
	 * The serializer of the requested bridge is used, unless none is requested or it is Any, in
	 * which case the input's own message type is used. Any failure in validating and transforming
	 * is wrapped as 106001 with the input as argument. Null input returns null without validation.
	 */
	public <N, A, N1> N validatePart(N1 inputMessage, QName type, boolean isElement, 
			PmxDataMessageTypes messageType, PmxDataMessageTypes requestedMessageType)
	{
		N retMessage = null;
		
		if (inputMessage != null)
		{
			IpmxGenxSerializerImpl<N, ?> serializer;
			
			if (requestedMessageType == null || requestedMessageType.equals(PmxDataMessageTypes.Any))
				serializer = (IpmxGenxSerializerImpl<N, ?>)getSerializerByType(messageType);
			else
				serializer = (IpmxGenxSerializerImpl<N, ?>)getSerializerByType(requestedMessageType);
			
	        try
	        {	        	
				retMessage = (N)serializer.validateAndTransform(inputMessage, type, isElement, messageType);
	        }
	        catch (Exception e)
	        {
	        	throw new PmxException(106001, new Object[]{inputMessage}, e);
	        }
		}
		
		return retMessage;
	}

	/**
	 * The serializer is chosen from the bridge that owns the node. A value that is not a node
	 * throws 106001 at once.
	 */
	public <N> N validate(N data, XmlDataType dataType) throws PmxException {

		if (data != null)
		{
			PmxDataMessageTypes messageType = isNode(data);
			
			if (messageType == null)
				throw new PmxException(106001, new Object[]{data}, 
						new Exception("Value is not a node"));
			
			IpmxGenxSerializerImpl serializer = serializers.get(messageType);
			
	        try
	        {
	        	data = (N)serializer.validate(data, dataType.getName(), dataType.isElement());
				
	        }
	        catch (Exception e)
	        {
	        	// For the error message the node is serialized if possible, and its toString
	        	// output is used if even that fails.
	        	String strMessage = null;
	        	
	        	try
	        	{
	        		strMessage = serializer.serializeNode(data);
	        	}
	        	catch (Throwable th)
	        	{
	        		strMessage = data.toString();
	        	}
	        	
	        	throw new PmxException(106001, new Object[]{strMessage}, e);
	        }
		}
		
		return data;
	}

    /**
     * Element types are never atomic and the generic LIST type always is. Other names are resolved
     * as type definitions only, without the generic-list shortcut used by the QName overload.
     */
    public boolean isAtomicType(XmlDataType dataType)
    {
    	if (dataType.isElement())
    		return false;
    	else if (dataType.equals(XmlDataTypes.LIST))
    		return true;
    	else
    		return isAtomicTypeName(dataType.getName(), false);
    			
    }
    
    public boolean isAtomicType(QName typeQname)
    {
    	return isAtomicTypeName(typeQname, true);
    }
	
	/**
	 * An object that no serializer recognises as node or atom is returned unchanged.
	 */
	public <A> Object convertToJavaType(QName typeName, A atom)
	{		
		IpmxGenxSerializerImpl serializer = (IpmxGenxSerializerImpl)getSerializer(atom);
		
		if (serializer != null)
			return serializer.convertToJavaType(typeName, atom);
		else
			return atom;
	}
	
	public boolean needsAtomConversion()
	{
		return true;
	}
	
	/**
	 * Requires the element to be declared in the schema cache, because the lookup result is
	 * dereferenced directly.
	 */
	public boolean isElementOfSimpleType(XmlDataType dataType)
	{
		if (dataType.isElement())
		{
			ElementDefinition elemDef = schemaCache.getComponentProvider().getElementDeclaration(dataType.getName());
			return elemDef.getType().isAtomicType();
		}
		
		return false;
	}
	
	/**
	 * A non-atomic type is parsed from the string form of the data by the default serializer, and
	 * a parse failure becomes 106003. An atomic type is converted to an atom of the named type by
	 * the same default serializer.
	 */
	public Object deserialize(XmlDataType dataType, Object data)
	{
		if (!isAtomicType(dataType)) 
		{		
			try 
			{
				return getDefaultSerializer().deserializeNode(data.toString());
		
			}
			catch(Exception e)
			{
				throw new PmxException(106003, new Object[]{data}, e);
			}
		}
		
		return serializers.get(defaultMessageType).convertToAtom(dataType.getName(), data);
	}
	
	/**
	 * Uses the serializer of the given bridge. An atomic type is converted as an atom of that
	 * type, anything else as a node.
	 */
	public Object convert(Object data, XmlDataType dataType, PmxDataMessageTypes messageType)
	{		
		IpmxGenxSerializerImpl serializer = serializers.get(messageType);
		
		if (isAtomicType(dataType))
		{
			return serializer.convertAtom(data, dataType);
		}
		else
		{
			return serializer.convert(data);
		}
	}
	
	public SchemaComponentCache getCache()
	{
		return schemaCache;
	}
	
	public void setXSLTSchemaResolver(Object resolver){
		this.xsltSchemaResolver = (SchemaResolver) resolver;
	}
	
	public SchemaResolver getXSLTSchemaResolver(){
		return this.xsltSchemaResolver;
	}

	public String getProcesURI()
	{
		return null;
	}
	
	/**
	 * The process environment is built with this module environment as its parent, plus the given
	 * process, URI and schema cache.
	 */
	public IpmxGenxProcessDataEnvImpl newProcessDataEnv(String uri, PmProcess processObj, Object schemaCache) 
	{
		return new IpmxGenxProcessDataEnvImpl(this, processObj, uri, schemaCache);
	}


	@Override
	public PmModule getModule() {
		return m_module;
	}
}
