package com.tibco.pvm.dataexch.xml.util;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * The <code>PmxTypeDesignator</code> interface represents an XML type
 * designator.
 */
public interface PmxTypeDesignator extends Serializable
{
    /**
     * Returns <code>true</code> if this type designator is for a global
     * element.
     * 
     * @return <code>true</code> if this type designator is for a global
     *         element.
     */
    boolean isElement();

    /**
     * Returns the actual XML name.
     * 
     * @return the qualified name.
     */
    QName getName();

}
