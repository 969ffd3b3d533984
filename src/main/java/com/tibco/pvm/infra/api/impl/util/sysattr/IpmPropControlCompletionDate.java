/*
 * Exposes a control's completion date as a DATE-typed system property. IpmSysProps shares one
 * instance between the task and link maps under "__CompletionDate". Reading casts the model object
 * to PmControl and asks it for the date with the caller's context.
 */
package com.tibco.pvm.infra.api.impl.util.sysattr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;

public class IpmPropControlCompletionDate extends IpmPropertyAbstract {


    public IpmPropControlCompletionDate() {
        super(IpmSysAttr.COMPLETION_DATE);
    }
    @Override
    public DataType getDataType() {
        return JavaDataTypes.DATE;
    }


    @Override
    public Object getPropertyValue(PmContext ctx,
                                   PmModelObject pmModelObject) {

        return
            ((PmControl) pmModelObject).getCompletionDate(ctx);
    }


    /**
     * The value is never read, so any write, null included, just makes the control stamp its own
     * completion date.
     */
    @Override
    public void setPropertyValue(PmContext ctx,
                                 PmModelObject pmModelObject,
                                 Object value) {
        ((PmControl) pmModelObject).stampCompletionDate(ctx);
    }


}
