/*
 * Exposes a module's version as a read-only INTEGER-typed system property, registered only in the
 * MODULE map of IpmSysProps as "__Version".
 */
package com.tibco.pvm.infra.api.impl.util.sysattr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;

public class IpmPropModuleVersion extends IpmPropertyAbstract {


    public IpmPropModuleVersion() {
        super(IpmSysAttr.VERSION);
    }
    @Override
    public DataType getDataType() {
        return JavaDataTypes.INTEGER;
    }


    @Override
    public Object getPropertyValue(PmContext ctx,
                                   PmModelObject pmModelObject) {

        // The cast means any object that is not a PmModule fails with a ClassCastException.
        return ((PmModule) pmModelObject).getVersion(ctx);
    }


}
