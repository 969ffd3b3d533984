/*
 * Exposes a work unit's start date as a DATE-typed system property, shared by the process
 * instance, task and link maps in IpmSysProps under "__StartDate".
 */
package com.tibco.pvm.infra.api.impl.util.sysattr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;

public class IpmPropWorkUnitStartDate extends IpmPropertyAbstract {


    public IpmPropWorkUnitStartDate() {
        super(IpmSysAttr.START_DATE);
    }
    @Override
    public DataType getDataType() {
        return JavaDataTypes.DATE;
    }


    /**
     * Reads cast to PmWorkUnit while writes cast to PmControl, so the object must implement
     * whichever interface the call uses.
     */
    @Override
    public Object getPropertyValue(PmContext ctx,
                                   PmModelObject pmModelObject) {

        return
            ((PmWorkUnit) pmModelObject).getStartDate(ctx);
    }


    /**
     * The value is never read, so any write, null included, makes the object stamp its own start
     * date.
     */
    @Override
    public void setPropertyValue(PmContext ctx,
                                 PmModelObject pmModelObject,
                                 Object value) {

        ((PmControl)pmModelObject).stampStartDate(ctx);
    }


}
