/*
 * Hands genxdm a new XiProcessingContext on each call, cast to the XiNode-typed context this
 * factory interface returns.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm;

import com.tibco.genxdm.bridge.xinode.XiProcessingContext;
import com.tibco.xml.datamodel.XiNode;

import org.genxdm.ProcessingContext;
import org.genxdm.bridgekit.ProcessingContextFactory;

public class XiNodeProcessingContextFactory implements ProcessingContextFactory<XiNode> {

	public ProcessingContext<XiNode> newProcessingContext() {
		return (ProcessingContext) new XiProcessingContext();
	}

}
