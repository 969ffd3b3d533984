/*
 * Base class for the system properties: it holds each property's name, traits and details and
 * supplies a default write that refuses every value. Subclasses pass an IpmSysAttr to the
 * protected constructor, which copies the attribute name and details and leaves traits null. Each
 * subclass then adds getDataType and getPropertyValue, plus its own setPropertyValue when the
 * property is writable.
 */
package com.tibco.pvm.infra.api.impl.util.sysattr;

import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;

public abstract class IpmPropertyAbstract implements IpmProperty {

    private String name;
    /**
     * Boxed so it can stay null; the IpmSysAttr constructor always leaves it null.
     */
    private Short traits;
    private short details;


    /**
     * Default
     */
    protected IpmPropertyAbstract() {
    }

    protected IpmPropertyAbstract(IpmSysAttr sysAttr) {

        // The details are unboxed with shortValue, so an attribute whose details are null cannot
        // be used here.
        this(sysAttr.getAttrName(), null, sysAttr.getDetails().shortValue());

    }


    protected IpmPropertyAbstract(String name, Short traits, short details) {
        this.name = name;
        this.traits = traits;
        this.details = details;

    }


    /* (non-Javadoc)
     * @see
     com.tibco.pvm.infra.api.util.attr.IpmProperty#getName()
     */
    @Override
    public String getName() {
        return name;
    }


    /* (non-Javadoc)
     * @see
     com.tibco.pvm.infra.api.util.attr.IpmProperty#getTraits()
     */
    @Override
    public Short getTraits() {
        return traits;
    }


    /* (non-Javadoc)
     * @see
     com.tibco.pvm.infra.api.util.attr.IpmProperty#getDetails()
     */
    @Override
    public short getDetails() {
        return details;
    }


    /* (non-Javadoc)
     * @see
     com.tibco.pvm.infra.api.util.attr.IpmProperty#setPropertyValue(com.tibco.pvm.api.session.PmContext,
     *  com.tibco.pvm.api.PmModelObject, java.lang.Object)
     */
    @Override
    public void setPropertyValue(PmContext ctx,
                                 PmModelObject pmModelObject,
                                 Object value) {

        // Builds a cause carrying the property name, then throws a second exception wrapping it.
        // Any write to a property that has no setter of its own fails this way, whatever the
        // value.
        Exception cause = new PmModelException(102105,
                                               new Object[] {name},
                                               null,
                                               pmModelObject);
        throw new PmModelException(102103,
                                   null,
                                   cause, pmModelObject);

    }


}
