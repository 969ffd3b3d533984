/*
 * Declares what an XML data environment offers: registering schemas, XPath functions and namespace
 * prefixes; picking a serializer per message type; and validating, converting and serializing
 * nodes. PmxDataEnvManager keeps one instance per process definition URI, per module URI, and
 * under a shared system key. It builds process-level environments from module-level ones through
 * newProcessDataEnv.
 */
package com.tibco.pvm.dataexch.xml;

import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.expr.IpmxPathHelper;
import com.tibco.pvm.dataexch.xml.util.PmxNamespaceContext;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public interface PmxDataEnv {
	public static final String NS_CONTEXT_ATTR = "__NS_CONTEXT";

	public void registerSchema(String uri, InputStream schema, String type);
	public void registerXPathFunctions(List xpathFunctions);
	public void registerSharedXPathFunctions(Object xpathFunctions);
	
	public List getXPathFunctions();
	
	/**
	 * PmxDataEnvManager.removeDataEnv calls this on process and module environments just before
	 * unregistering them. It does so only when its deleteGlobalSchemas argument is true.
	 */
	public void deleteSchemas();
	public PmxNamespaceContext createNamespaceContext(Map<String,String> prefixes);
	
	public PmxNamespaceContext getNamespaceContext(PmContext context, PmModelObject modelObject);
	
	public void loadSchemas();
	
	public void lock();
	
	public <N> PmxSerializer<N> getSerializer(Object node);

	public <N> PmxSerializer<N> getSerializerByType(final PmxDataMessageTypes node);

	public <N> PmxSerializer<N> getDefaultSerializer();

	public <N> String serializeNode(N node, boolean pretty) throws PmxException;
 	
	public PmxDataMessageTypes isNode(Object val);
	
	public Object getTypedContextByType(final PmxDataMessageTypes type);
	
	//the boolean indicates whether this is an element or not
	public Object getType(QName t, boolean e);
	public PmxDataMessageTypes getDefaultMessageType();
	
	public boolean compareTypes(
			QName rootDocument,
			PmxDataEnv processDataEnv,
			boolean minusOne) throws PmxException;
	
	public IpmxPathHelper getPathHelper();
	
	public <N,A,N1> N validatePart(N1 element, QName param, boolean encoded,
			PmxDataMessageTypes preferredType, PmxDataMessageTypes type);
	
	public <N> N validate(N m, XmlDataType type) throws PmxException;
	
	public <N> Map<String,String> getAttributeMap(Object node);
	
	public boolean isAtomicType(final QName xmlType);
	public boolean isAtomicType(final XmlDataType xmlType);
	
	public IpmSystemSettings getSystemSettings();
	
	public <A> Object convertToJavaType(QName type, A a); 
	public Object deserialize(XmlDataType t, Object c);
	public Object convert(Object attr, XmlDataType atomicType, PmxDataMessageTypes type);

	public boolean needsAtomConversion();

	public Object getCache();
	
	public void registerInlineSchema(Object wsdlElt, String uri, InputStream wsdl);
	
	public void setXSLTSchemaResolver(Object resolver);
	
	/**
	 * PmxDataEnvManager.newProcessDataEnv calls this on the module's environment. It registers the
	 * result under the process prototype URI only when the result is non-null.
	 */
	public PmxDataEnv newProcessDataEnv(String proc, PmProcess process, Object obj);
	
	public void registerPrefixes(final Map prefixes);
	
	public <N> Object getProcessingContext(N proc);
}
