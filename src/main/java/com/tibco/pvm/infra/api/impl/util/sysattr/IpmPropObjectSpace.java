/*
 * Exposes the object space part of a model object's identifier as a read-only system property
 * typed PvmDataType.OBJECT_SPACE, registered as "__ObjectSpace" in every IpmSysProps map.
 */
package com.tibco.pvm.infra.api.impl.util.sysattr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.pvm.PvmDataType;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;

/**
 * {@code Space} {@code Qualifier} for {@code PmModelObject}.
 */
public class IpmPropObjectSpace extends IpmPropertyAbstract {
    /**
     * C'tor
     */
    public IpmPropObjectSpace() {
        super(IpmSysAttr.OBJECT_SPACE);
    }


    @Override
    public DataType getDataType() {
        return PvmDataType.OBJECT_SPACE;
    }


    @Override
    public Object getPropertyValue(PmContext ctx,
                                   PmModelObject pmModelObject) {
        // The space is derived from the id rather than asked of the object, so neither a cast nor
        // the context is needed.
        return pmModelObject.getId().getObjectSpace();
    }
}
