/*
 * Indexes values in the LONG column and converts each Number other than BigInteger to a Long
 * before the shared serialization; non-numbers pass through unchanged.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.persist.PmDbTransfer;
import com.tibco.pvm.api.session.PmContext;

import java.math.BigInteger;

public class IpmDsxLongSerializer<N, A> extends IpmDsxDataSerializer<N, A> {

    public IpmDsxLongSerializer() {
        super(DbField.LONG);
    }

    @Override
    public void serialize(PmContext context, PmObject parent, PmDbTransfer transfer, Object value) {
        if (value instanceof Number) {
            // A BigInteger passes unchanged because longValue keeps only its low 64 bits. Other
            // numbers go through longValue, which truncates fractions, so, for example, Double 3.9
            // becomes 3.
            if (value instanceof BigInteger) {
                super.serialize(context, parent, transfer, value);
            } else
                super.serialize(context, parent, transfer, Long.valueOf(((Number) value).longValue()));

        } else {
            super.serialize(context, parent, transfer, value);
        }
    }
}
