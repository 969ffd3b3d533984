/*
 * Extends the shared XML database serializer by wrapping every serialize failure in error 106002
 * and every deserialize failure in error 106003, each carrying the offending value or stored
 * string. The no-argument constructor indexes values as strings, while subclasses pass another
 * column kind.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.persist.PmDbTransfer;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;

public class IpmDsxDataSerializer<N, A> extends IpmDsxDataSerializerAbstract<N, A> {

    public IpmDsxDataSerializer() {
        super(DbField.STRING);
    }

    public IpmDsxDataSerializer(DbField indexedDbType) {
        super(indexedDbType);
    }

    /**
     * Override serialize to wrap any failure in a serialization exception
     */
    @Override
    public void serialize(PmContext context, PmObject parent, PmDbTransfer transfer, Object value) {
        try {
            super.serialize(context, parent, transfer, value);
        } catch (Exception ex) {
            throw new PmxException(106002, new Object[]{value}, ex);
        }
    }

    @Override
    public Object deserialize(PmContext context, PmObject parent, PmDbTransfer transfer) {
        // Get the data from the transfer
        Object ret = null;
        // A null transfer returns null without calling the parent class or the data environment.
        if (!transfer.isValueNull()) {
            try {
                ret = super.deserialize(context, parent, transfer);
            } catch (Exception ex) {
                throw new PmxException(106003, new Object[]{transfer.getStringValue()}, ex);
            }
        }
        return ret;
    }


    public void delete(PmContext context, PmObject parent, PmDbTransfer transfer) {
    }
}
