/*
 * Moves a single XML data value through an in-memory transfer as its serialized text. setValue
 * normalizes incoming values: a value the data environment has no serializer for is reparsed from
 * its toString text under the declared type, and a parsed node is replaced by its document
 * element. serialize writes the text form using the transfer's data type. deserialize parses it
 * back with the default serializer, unwraps nodes again, and wraps any failure in error 106003.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.inmem;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.data.serializer.inmem.PmMemTransfer;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.PmxDataEnv;
import com.tibco.pvm.dataexch.xml.PmxSerializer;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist.IpmDsxDataSerializerAbstract;

public class IpmDsxMemSerializer implements PmMemSerializer {

    public Object setValue(PmContext context, PmObject parent,
                           DataType dtType, Object value) {
        if (value != null) {
            PmxDataEnv dataEnv = IpmDsxDataSerializerAbstract.getDataEnv(context, parent);
            // A non-null serializer means the environment already handles this value's type, so it
            // is returned unchanged; only unrecognized values such as plain strings are converted.
            PmxSerializer ser = dataEnv.getSerializer(value);
            if (ser == null) {
                ser = dataEnv.getDefaultSerializer();
                value = ser.deserialize((XmlDataType) dtType, value.toString());
                if (ser.isNode(value)) {
                    value = ser.getDocumentElement(value);
                }
            }
        }
        return value;
    }

    /**
     * Performs no checks, so every value passes validation; conversion problems surface later in
     * setValue or serialize.
     */
    public void validateSetValue(PmContext context, PmObject parent,
                                 DataType dataType, Object value) throws PmValueValidationException {
    }


    @Override
    public void serialize(PmContext context, PmObject parent,
                          PmMemTransfer transfer, Object value) {
        String serValue = null;
        if (value != null) {
            PmxDataEnv dataEnv = IpmDsxDataSerializerAbstract.getDataEnv(context, parent);
            PmxSerializer ser = dataEnv.getSerializer(value);
            if (ser == null) {
                ser = dataEnv.getDefaultSerializer();
            }
            serValue = ser.serialize((XmlDataType) transfer.getDataType(context), value);
        }
        // A null value stores a null string, which deserialize maps back to null without touching
        // the data environment.
        transfer.setSerializable(serValue);
    }


    @Override
    public Object deserialize(PmContext context, PmObject parent,
                              PmMemTransfer transfer) {
        Object ret = null;
        String value = (String) transfer.getSerializable(context);

        if (value != null) {
            try {
                PmxDataEnv dataEnv = IpmDsxDataSerializerAbstract.getDataEnv(context, parent);
                PmxSerializer ser = dataEnv.getDefaultSerializer();
                ret = ser.deserialize((XmlDataType) transfer.getDataType(context), value);
                // Returning the document element keeps the result consistent with setValue, which
                // unwraps nodes the same way.
                if (ser.isNode(ret)) {
                    ret = ser.getDocumentElement(ret);
                }
            } catch (Exception ex) {
                throw new PmxException(106003, new Object[]{value}, ex);
            }

        }
        return ret;
    }

}
