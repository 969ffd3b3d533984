package com.tibco.pvm.api.data.serializer;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.session.PmContext;

/**
 * Specifies a contract to a value (or a value object) in a storage-specific
 * container.
 * 
 */
public interface PmTransfer {
    public String getName();
    public DataType getDataType(PmContext context);
    public DataType getSubType(PmContext context);
    public Short getTraits();
    /**
     * The details byte is stored as is. Its meaning is left to each serializer implementation.
     */
    public void setSerializationDetails(byte serializationDetails);
    public byte getSerializationDetails();

}
