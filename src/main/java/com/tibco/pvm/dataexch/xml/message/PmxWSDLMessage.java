package com.tibco.pvm.dataexch.xml.message;

import javax.xml.namespace.QName;

/**
 * This interface represents a WSDLMessage; a multi-part XML payload template.
 **/
public interface PmxWSDLMessage {
    /**
     * Retrieve the WSDL-encoded QName for this message
     * 
     * @return
     */
    public QName getName();

    /**
     * Retrieve the ordered list of {@link PmxWSDLMessagePart}s in this message.
     * 
     * @return
     */
    public Iterable<PmxWSDLMessagePart> getParts();

}
