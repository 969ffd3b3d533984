/*
 * Exposes whether a control stops a path as a BOOLEAN-typed system property, used by IpmSysProps
 * under "__IsPathStopper" for tasks and links. It has no setter of its own, so writes fall to
 * IpmPropertyAbstract.setPropertyValue, which always throws.
 */
package com.tibco.pvm.infra.api.impl.util.sysattr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;

public class IpmPropControlPathStopper extends IpmPropertyAbstract {


    public IpmPropControlPathStopper() {
        super(IpmSysAttr.IS_PATH_STOPPER);
    }
    @Override
    public DataType getDataType() {
        return JavaDataTypes.BOOLEAN;
    }


    @Override
    public Object getPropertyValue(PmContext ctx,
                                   PmModelObject pmModelObject) {

        return
            ((PmControl) pmModelObject).isPathStopper(ctx);
    }


}
