/*
 * Extends the data environment with GenXDM-specific access: the schema component cache, typed
 * contexts, XSLT schema resolution, XPath function groups, separate loggers, and conversion of
 * expression data types to XML data types. The cache returned here is the one that
 * IpmxGenxMetaBridge.lock locks.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.api;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.PmxDataEnv;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;

import java.util.List;

import javax.xml.namespace.QName;

import org.genxdm.processor.xpath.v20.fnop.FunctionGroup;
import org.genxdm.typed.TypedContext;
import org.genxdm.xs.SchemaComponentCache;
import org.genxdm.xs.types.SequenceType;
import org.genxdm.xslt.v20.SchemaResolver;
import org.slf4j.Logger;

public interface PmxGenxDataEnv extends PmxDataEnv
{
  public XmlDataType convertDataType(DataType dt);

	public <T, A> TypedContext<T, A> getDefaultTypedContext();
	public boolean isElementOfSimpleType(XmlDataType dt);
	
	public SchemaComponentCache getCache();
	public SchemaResolver getXSLTSchemaResolver();
	public String getProcesURI();
	/**
	 * Creates another environment scoped to a single process, given its URI and process object.
	 */
	public PmxGenxDataEnv newProcessDataEnv(String procURI, PmProcess proc, Object serInst);
	public PmContext getContext();
	public PmModule getModule();
	public Logger getLog();
	public Logger getXsltLog();
  public Logger getValidationLog();
	public SequenceType getType(QName qname, boolean mandatory);
	public List<FunctionGroup> getXPathFunctions();
	
	/**
	 * Gives a typed context chosen by message type, alongside the default one from
	 * getDefaultTypedContext.
	 */
	public TypedContext getTypedContextByType(PmxDataMessageTypes msgType);
}
