/*
 * Exposes a work unit's state as a SHORT-typed system property that can be both read and written.
 * IpmSysProps shares this one instance under "__State" for process definitions, process instances,
 * tasks and links.
 */
package com.tibco.pvm.infra.api.impl.util.sysattr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;

/**
 * {@code State} {@code Qualifier} for {@code PmModelObject}.
 */
public class IpmPropWorkUnitState extends IpmPropertyAbstract {
    /**
     * C'tor
     */
    public IpmPropWorkUnitState() {
        super(IpmSysAttr.STATE);
    }


    @Override
    public DataType getDataType() {
        return JavaDataTypes.SHORT;
    }


    @Override
    public Object getPropertyValue(PmContext ctx,
                                   PmModelObject pmModelObject) {

        return
            ((PmWorkUnit) pmModelObject).getState(ctx);
    }


    /**
     * The value is cast to Short, so an Integer such as 3 fails with a ClassCastException; callers
     * must box it as a Short.
     */
    @Override
    public void setPropertyValue(PmContext ctx,
                                 PmModelObject pmModelObject,
                                 Object value) {

        ((PmWorkUnit) pmModelObject).setState(ctx,(Short)value);
    }


}
