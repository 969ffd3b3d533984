/*
 * Indexes values in the DOUBLE column and converts each Number other than BigDecimal to a Double
 * before the shared serialization; non-numbers pass through unchanged.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.persist.PmDbTransfer;
import com.tibco.pvm.api.session.PmContext;

import java.math.BigDecimal;

public class IpmDsxDoubleSerializer<N, A> extends IpmDsxDataSerializer<N, A> {

    public IpmDsxDoubleSerializer() {
        super(DbField.DOUBLE);
    }

    @Override
    public void serialize(PmContext context, PmObject parent, PmDbTransfer transfer, Object value) {
        if (value instanceof Number) {
            // A BigDecimal passes unchanged so its text keeps every digit; other numbers become
            // doubles, so, for example, Integer 3 becomes 3.0.
            if (value instanceof BigDecimal) {
                super.serialize(context, parent, transfer, value);
            } else
                super.serialize(context, parent, transfer, Double.valueOf(((Number) value).doubleValue()));

        } else {
            super.serialize(context, parent, transfer, value);
        }
    }
}
