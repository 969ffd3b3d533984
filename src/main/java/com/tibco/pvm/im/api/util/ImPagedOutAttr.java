/*
 * A single shared placeholder that ImAttrHolder.pageOutAttrs puts under each paged-out name. Every
 * method throws a model exception with code 102114, so any read or write of a paged-out attribute
 * fails until pageInAttrs restores the real object.
 */
package com.tibco.pvm.im.api.util;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.util.attr.IpmAttribute;

/**
 * Placeholder stored in place of an attribute that has been paged out.
 * Every access throws.
 */
public class ImPagedOutAttr implements IpmAttribute
{
    /**
     * One instance serves every holder and every paged-out name; the private constructor prevents
     * others.
     */
    public static ImPagedOutAttr INSTANCE = new ImPagedOutAttr();

    private ImPagedOutAttr() {}

    public void setAttributeValue(Object val)
    {
        throw new PmModelException(102114, null, null, null);
    }

    public void setTraits(Short traits)
    {
        throw new PmModelException(102114, null, null, null);
    }

    public void setOwner(PmObject owner)
    {
        throw new PmModelException(102114, null, null, null);
    }

    /**
     * Even the name is unavailable, so code going through map values must not ask a placeholder
     * for its name or details.
     */
    public String getName()
    {
        throw new PmModelException(102114, null, null, null);
    }

    public short getDetails()
    {
        throw new PmModelException(102114, null, null, null);
    }


    public Short getTraits()
    {
        throw new PmModelException(102114, null, null, null);
    }

    public Object getRawValue(PmContext ctx)
    {
        throw new PmModelException(102114, null, null, null);
    }

    public DataType getValueType()
    {
        throw new PmModelException(102114, null, null, null);
    }

    public DataType getDataType()
    {
        throw new PmModelException(102114, null, null, null);
    }

    public Object getValue()
    {
        throw new PmModelException(102114, null, null, null);
    }

}
