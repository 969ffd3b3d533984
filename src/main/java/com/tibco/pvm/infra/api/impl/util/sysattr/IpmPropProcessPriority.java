/*
 * Exposes a process's priority as a SHORT-typed system property, shared by the process definition
 * and process instance maps under "__Priority". Reads return whatever getPriority yields, and
 * writes turn a Short code back into a PmPriority before storing it.
 */
package com.tibco.pvm.infra.api.impl.util.sysattr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;

public class IpmPropProcessPriority extends IpmPropertyAbstract {


    public IpmPropProcessPriority() {
        super(IpmSysAttr.PRIORITY);
    }
    @Override
    public DataType getDataType() {
        return JavaDataTypes.SHORT;
    }


    @Override
    public Object getPropertyValue(PmContext ctx,
                                   PmModelObject pmModelObject) {

        return
            ((PmProcess) pmModelObject).getPriority(ctx);
    }


    /**
     * The value must be a boxed Short, which PmPriority.fromCode converts; an Integer such as 3
     * fails with a ClassCastException at the cast.
     */
    @Override
    public void setPropertyValue(PmContext ctx,
                                 PmModelObject pmModelObject,
                                 Object value) {
        ((PmProcess)pmModelObject)
                         .setPriority(ctx, PmPriority.fromCode((Short) value));
    }


}
