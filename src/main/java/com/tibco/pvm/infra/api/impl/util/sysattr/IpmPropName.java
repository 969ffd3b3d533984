/*
 * Exposes a model object's name as a STRING-typed system property that can be both read and
 * written. IpmSysProps registers this one instance as "__Name" in every property map.
 */
package com.tibco.pvm.infra.api.impl.util.sysattr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;

public class IpmPropName extends IpmPropertyAbstract {


    public IpmPropName() {
        super(IpmSysAttr.NAME);
    }
    @Override
    public DataType getDataType() {
        return JavaDataTypes.STRING;
    }


    @Override
    public Object getPropertyValue(PmContext ctx,
                                   PmModelObject pmModelObject) {
        return pmModelObject.getName(ctx);
    }


    /**
     * The value is cast to String, so a non-String fails with a ClassCastException before setName
     * runs, while null passes the cast.
     */
    @Override
    public void setPropertyValue(PmContext ctx,
                                 PmModelObject pmModelObject,
                                 Object value) {
        pmModelObject.setName(ctx, (String) value);
    }


}
