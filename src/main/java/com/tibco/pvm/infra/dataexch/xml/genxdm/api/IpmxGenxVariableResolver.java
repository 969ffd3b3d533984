/*
 * Declares a resolver that, beyond plain variable lookup and custom XPath functions, exposes the
 * data environment, typed scope and output message type used while evaluating expressions.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.api;

import com.tibco.expr.core.typed.TypedScope;
import com.tibco.pvm.dataexch.xml.PmxCustomXpathFunctions;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.PmxVariableResolver;
import com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist.util.IpmxGenxSerializerImpl;

import java.util.Set;

import javax.xml.namespace.QName;

import org.genxdm.typed.variant.ItemIterable;

public interface IpmxGenxVariableResolver extends PmxCustomXpathFunctions, PmxVariableResolver
{
  /**
   * Resolves a variable to GenXDM typed items; the serializer's type parameters fix the node and
   * atom types of the result.
   */
  public <T, A> ItemIterable<T, A> resolveVariable(QName var, 
                                                   IpmxGenxSerializerImpl<T, A> ser);
	public PmxDataMessageTypes findBestMessageTypeForVariables(QName [] variables);
	public PmxDataMessageTypes findBestMessageTypeForVariables(Set<String> variables);
	public PmxDataMessageTypes getOutputType();
	public PmxGenxDataEnv getDataEnv();
	public TypedScope getScope();
}
