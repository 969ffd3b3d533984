/*
 * Exposes whether a control starts a path as a BOOLEAN-typed system property, used by IpmSysProps
 * under "__IsPathStarter" for tasks and links. It is both read and written through PmControl.
 */
package com.tibco.pvm.infra.api.impl.util.sysattr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;

public class IpmPropControlPathStarter extends IpmPropertyAbstract {


    public IpmPropControlPathStarter() {
        super(IpmSysAttr.IS_PATH_STARTER);
    }
    @Override
    public DataType getDataType() {
        return JavaDataTypes.BOOLEAN;
    }


    /**
     * Unlike the write, the read calls isPathStarter without the context.
     */
    @Override
    public Object getPropertyValue(PmContext ctx,
                                   PmModelObject pmModelObject) {

        return
            ((PmControl) pmModelObject).isPathStarter();
    }


    /**
     * The value is cast to Boolean, so a non-Boolean value fails with a ClassCastException before
     * setPathStarter runs.
     */
    @Override
    public void setPropertyValue(PmContext ctx,
                                 PmModelObject pmModelObject,
                                 Object value) {
        ((PmControl) pmModelObject).setPathStarter(ctx,
                                                   (Boolean) value);
    }


}
