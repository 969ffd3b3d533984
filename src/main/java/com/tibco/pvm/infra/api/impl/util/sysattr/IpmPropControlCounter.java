/*
 * Exposes a control's counter as an INTEGER-typed system property, shared by the task and link
 * maps in IpmSysProps under "__Counter". Both reads and writes cast the model object to PmControl
 * and pass the caller's context.
 */
package com.tibco.pvm.infra.api.impl.util.sysattr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;

public class IpmPropControlCounter extends IpmPropertyAbstract {


    public IpmPropControlCounter() {
        super(IpmSysAttr.COUNTER);
    }
    @Override
    public DataType getDataType() {
        return JavaDataTypes.INTEGER;
    }


    @Override
    public Object getPropertyValue(PmContext ctx,
                                   PmModelObject pmModelObject) {

        return
            ((PmControl) pmModelObject).getCounter(ctx);
    }


    /**
     * The value is cast to Integer, so any other type fails with a ClassCastException before
     * setCounter runs.
     */
    @Override
    public void setPropertyValue(PmContext ctx,
                                 PmModelObject pmModelObject,
                                 Object value) {
        ((PmControl) pmModelObject).setCounter(ctx, (Integer) value);
    }


}
