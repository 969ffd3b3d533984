/*
 * Creates GenXdm processing contexts over Axiom trees, each built with the OM factory of Axiom's
 * linked-list meta factory.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm;

import org.apache.axiom.om.impl.llom.factory.OMLinkedListMetaFactory;
import org.genxdm.bridge.axiom.AxiomProcessingContext;
import org.genxdm.bridgekit.ProcessingContextFactory;

public class AxiomProcessingFactory implements
		ProcessingContextFactory<Object> {
	public AxiomProcessingContext newProcessingContext() {
		return new AxiomProcessingContext(OMLinkedListMetaFactory.INSTANCE.getOMFactory());
	}
}
