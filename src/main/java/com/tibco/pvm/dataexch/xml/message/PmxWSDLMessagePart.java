package com.tibco.pvm.dataexch.xml.message;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.util.PmxTypeDesignator;

/**
 * This interface represents an individual message part in a {@link PmxWSDLMessage}
 * .
 **/
public interface PmxWSDLMessagePart {

    /**
     * Returns the name of the message part.
     * 
     * @return
     */
    public String getName();

    /**
     * Returns the XML type of this message part.
     * 
     * @return
     */
    public PmxTypeDesignator getTypeDesignator();

    /**
     * Returns the contents of this message part.
     * <p>
     * You should not make an generalizations about the actual type of the
     * object returned from this method, and merely pass it to methods that
     * expect such an object.
     * <p>
     * Note that if you set the getValue flag, the object that is returned will
     * be the value of the part rather than its node.
     * 
     * @param context
     * @param workUnit
     * @param getDocumentElement
     *            if true, return the document element as opposed to the
     *            document itself
     * @param getValue
     *            if true, return the value
     * @return
     */
    public Object getContents(PmContext context, PmWorkUnit workUnit, boolean getDocumentElement,
        boolean getValue);

    /**
     * True when the contents are a whole document rather than an element.
     */
    public boolean isDocumentNode();

    /**
     * Returns the contents as text, nodes serialized and atomic values as their text.
     */
    public String getSerializedContents();

    /**
     * Validates the contents and may switch the part to the preferred serialization.
     */
    public void validate(PmContext context, PmWorkUnit workUnit,
        PmxDataMessageTypes preferredSerialization);

    /**
     * Returns the message type of the part.
     * 
     * @param context
     * @param workUnit
     * @return
     */
    public PmxDataMessageTypes getPartType(PmContext context, PmWorkUnit workUnit);

}
