/*
 * Checks a value against a data type before it is set on a PM object.
 */
package com.tibco.pvm.api.data.serializer.util;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;
import com.tibco.pvm.api.session.PmContext;

public interface PmValueValidator {
    /**
     * A rejected value is reported by throwing PmValueValidationException, which carries the data
     * type and the offending value.
     */
    public void validateSetValue(PmContext context,
                                 final PmObject object,
                                 final DataType dataType,
                                 final Object value) throws PmValueValidationException;
}
