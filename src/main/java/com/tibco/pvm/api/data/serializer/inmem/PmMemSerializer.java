/*
 * A serializer for in-memory transfers that also validates values before they are set.
 */
package com.tibco.pvm.api.data.serializer.inmem;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.PmSerializer;
import com.tibco.pvm.api.data.serializer.util.PmValueValidator;
import com.tibco.pvm.api.session.PmContext;

public interface PmMemSerializer extends PmSerializer<PmMemTransfer>, PmValueValidator  {
    /**
     * Takes a raw value together with its DataType and returns an object for the given PM object.
     */
    public Object setValue(PmContext context, PmObject object, DataType dataType, Object rawValue);
}
