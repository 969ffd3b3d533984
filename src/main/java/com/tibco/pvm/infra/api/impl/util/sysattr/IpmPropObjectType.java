/*
 * Exposes a model object's type as a read-only system property typed PvmDataType.OBJECT_TYPE,
 * shared by every IpmSysProps map under "__ObjectType". Reading asks the object directly with the
 * caller's context, without a cast.
 */
package com.tibco.pvm.infra.api.impl.util.sysattr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.pvm.PvmDataType;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;

public class IpmPropObjectType extends IpmPropertyAbstract {


    public IpmPropObjectType() {
        super(IpmSysAttr.OBJECT_TYPE);
    }


    @Override
    public DataType getDataType() {
        return PvmDataType.OBJECT_TYPE;
    }


    @Override
    public Object getPropertyValue(PmContext ctx,
                                   PmModelObject pmModelObject) {
        return pmModelObject.getObjectType(ctx);
    }


}
