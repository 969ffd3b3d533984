/*
 * Exposes an object's life-cycle status as a read-only SHORT-typed system property, registered
 * only for process instances in IpmSysProps as "__LifeCycleStatus".
 */
package com.tibco.pvm.infra.api.impl.util.sysattr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;

public class IpmPropProcessLifeCycleStatus extends IpmPropertyAbstract {


    public IpmPropProcessLifeCycleStatus() {
        super(IpmSysAttr.LIFECYCLE_STATUS);
    }
    @Override
    public DataType getDataType() {
        return JavaDataTypes.SHORT;
    }


    @Override
    public Object getPropertyValue(PmContext ctx,
                                   PmModelObject pmModelObject) {

        // The cast is to PmLifeCycle rather than PmProcess, so any model object implementing that
        // interface can answer.
        return
            ((PmLifeCycle) pmModelObject).getLifeCycleStatus(ctx);



    }


}
