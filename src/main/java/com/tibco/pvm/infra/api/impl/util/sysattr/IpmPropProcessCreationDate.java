/*
 * Exposes a process's creation date as a read-only DATE-typed system property, shared by the
 * process definition and process instance maps in IpmSysProps under "__CreationDate". Reading
 * casts the object to PmProcess, and writes go to the inherited setter, which throws.
 */
package com.tibco.pvm.infra.api.impl.util.sysattr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;

public class IpmPropProcessCreationDate extends IpmPropertyAbstract {


    public IpmPropProcessCreationDate() {
        super(IpmSysAttr.CREATION_DATE);
    }
    @Override
    public DataType getDataType() {
        return JavaDataTypes.DATE;
    }


    @Override
    public Object getPropertyValue(PmContext ctx,
                                   PmModelObject pmModelObject) {

        return
            ((PmProcess) pmModelObject).getCreationDate(ctx);
    }


}
