/*
 * Exposes a model object's identifier as a read-only system property typed PvmDataType.ID.
 * IpmSysProps registers this one instance as "__Id" in all six property maps.
 */
package com.tibco.pvm.infra.api.impl.util.sysattr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.pvm.PvmDataType;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;

public class IpmPropID extends IpmPropertyAbstract {


    public IpmPropID() {
        super(IpmSysAttr.ID);
    }
    @Override
    public DataType getDataType() {
        return PvmDataType.ID;
    }


    @Override
    public Object getPropertyValue(PmContext ctx,
                                   PmModelObject pmModelObject) {
        // getId takes no context, so ctx goes unused here.
        return pmModelObject.getId();
    }


}
