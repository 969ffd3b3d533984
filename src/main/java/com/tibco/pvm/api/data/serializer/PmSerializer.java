package com.tibco.pvm.api.data.serializer;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.session.PmContext;

/**
 * Contract to e.g. storage-specific serializers that pair a value (or a value object) to e.g. a storage-specific
 * container.
 */
public interface PmSerializer<T extends PmTransfer> {
    /**
     * The same value is passed as the transfer object to deserialize, so serialize and deserialize
     * must agree on its layout.
     */
    public void serialize(PmContext context, PmObject object, T toSerialize, Object value);
    public Object deserialize(PmContext context, PmObject object, T toDeserialize);

}
