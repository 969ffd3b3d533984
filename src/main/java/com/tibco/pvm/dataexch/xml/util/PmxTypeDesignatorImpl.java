package com.tibco.pvm.dataexch.xml.util;

import javax.xml.namespace.QName;

/**
 * Immutable pairing of an XML name with a flag telling a global element from a type.
 */
public class PmxTypeDesignatorImpl implements PmxTypeDesignator
{

    /**
     * Only the name and the flag are serialized; the name may be null, as nothing checks it.
     */
    private static final long serialVersionUID = 1L;

    private final QName m_name;
    private final boolean m_isElement;

    /**
     * Constructs a new <code>PmxTypeDesignatorImpl</code>.
     * 
     * @param name
     *            the name of the type.
     * @param ref
     *            whether this designates a global element
     */
    public PmxTypeDesignatorImpl(final QName name, final boolean ref)
    {
        this.m_name = name;
        this.m_isElement = ref;
    }

    /**
     * Returns <code>true</code> if this type designator is for a global
     * element.
     * 
     * @return <code>true</code> if this type designator is for a global
     *         element.
     */
    public boolean isElement()
    {
        return m_isElement;
    }

    /**
     * Returns the actual XML name.
     * 
     * @return the actual name
     */
    public QName getName()
    {
        return m_name;
    }

}
