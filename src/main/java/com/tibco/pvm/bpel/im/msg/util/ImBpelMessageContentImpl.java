/*
 * Holds message content under an id, either as a WSDL message or as a string element. Which one is
 * held depends on the constructor that was used; the other getter then returns null.
 */
package com.tibco.pvm.bpel.im.msg.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.msg.util.PmBpelMessageContent;
import com.tibco.pvm.dataexch.xml.message.PmxWSDLMessage;

public class ImBpelMessageContentImpl implements PmBpelMessageContent {

    private long id;
    private PmxWSDLMessage message;
    private String element;

    /**
     * The Long id is unboxed into a long field, so a null id throws a NullPointerException here
     * and in the other constructor.
     */
    public ImBpelMessageContentImpl(Long id, PmxWSDLMessage message) {
        this.id = id;
        this.message = message;
    }

    public ImBpelMessageContentImpl(Long id, String element) {
        this.id = id;
        this.element = element;
    }

    public long getId() {
        return id;
    }

    @Override
    public PmxWSDLMessage getMessage(PmContext pmContext) {
        return this.message;
    }

    @Override
    public String getMsgString(PmContext pmContext) {
        // Returns the element only when the String constructor was used, and null after the WSDL
        // constructor.
        return this.element;
    }
}
