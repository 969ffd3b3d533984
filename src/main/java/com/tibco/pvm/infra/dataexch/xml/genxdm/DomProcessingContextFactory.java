/*
 * Supplies a fresh GenXdm processing context over W3C DOM nodes on every request.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm;

import org.genxdm.bridge.dom.DomProcessingContext;
import org.genxdm.bridgekit.ProcessingContextFactory;
import org.w3c.dom.Node;

public class DomProcessingContextFactory implements ProcessingContextFactory<Node>{
	public DomProcessingContext newProcessingContext() {
        return new DomProcessingContext();
    }
}
