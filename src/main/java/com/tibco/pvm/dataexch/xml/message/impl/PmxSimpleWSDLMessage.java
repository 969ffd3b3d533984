/*
 * Holds a message name and its parts exactly as passed in, and forwards coalescing to those parts
 * that support it.
 */
package com.tibco.pvm.dataexch.xml.message.impl;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.message.PmxWSDLMessage;
import com.tibco.pvm.dataexch.xml.message.PmxWSDLMessagePart;
import com.tibco.pvm.util.support.Coalesceable;

import java.io.Serializable;

import javax.xml.namespace.QName;

public class PmxSimpleWSDLMessage implements PmxWSDLMessage, Coalesceable, Serializable {
    private static final long serialVersionUID = 1L;

    private final Iterable<PmxWSDLMessagePart> m_parts;

    private final QName m_name;

    /**
     * Both values are stored as given without copying, so later changes to the parts collection
     * show through getParts.
     */
    public PmxSimpleWSDLMessage(QName name, Iterable<PmxWSDLMessagePart> parts) {
        m_name = name;
        m_parts = parts;
    }

    @Override
    public QName getName() {
        return m_name;
    }

    @Override
    public Iterable<PmxWSDLMessagePart> getParts() {
        return m_parts;
    }

    @Override
    public void coalesce(PmContext context) {
        // Parts that are not Coalesceable are skipped; a null parts value would fail here with a
        // NullPointerException.
        for (PmxWSDLMessagePart part : m_parts) {
            if (part instanceof Coalesceable) {
                ((Coalesceable) part).coalesce(context);
            }
        }
    }
}
