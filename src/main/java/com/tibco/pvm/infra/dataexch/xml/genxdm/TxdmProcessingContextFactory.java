/*
 * Hands genxdm a new TxdmProcessingContext on each call, cast to the XmlTreeNode-typed context
 * this factory interface returns.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm;

import com.tibco.genxdm.bridge.txdm.TxdmProcessingContext;
import com.tibco.genxdm.bridge.txdm.datamodel.XmlTreeNode;

import org.genxdm.ProcessingContext;
import org.genxdm.bridgekit.ProcessingContextFactory;

public class TxdmProcessingContextFactory implements ProcessingContextFactory<XmlTreeNode>
{

    public ProcessingContext<XmlTreeNode> newProcessingContext()
    {
        return (ProcessingContext) new TxdmProcessingContext();
    }

}
