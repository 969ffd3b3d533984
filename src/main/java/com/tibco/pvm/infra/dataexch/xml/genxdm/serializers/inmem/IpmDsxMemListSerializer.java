/*
 * Carries list-valued data through an in-memory transfer as a list of strings. serialize renders
 * each item under the transfer's sub type, using the serializer the data environment picks for
 * that item or else its default, and stores the resulting ArrayList. deserialize reads that list
 * back and turns each string into a value through the same data environment. setValue and
 * validateSetValue only check that a non-null value is a List, raising error 106012 otherwise, and
 * leave the value itself unchanged.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.inmem;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.data.serializer.inmem.PmMemTransfer;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.PmxSerializer;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;
import com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist.IpmDsxDataSerializerAbstract;

import java.util.ArrayList;
import java.util.List;

/**
 * List of strings
 */
public class IpmDsxMemListSerializer implements PmMemSerializer {

    /**
     * Accepts null or any List and returns it as given; the items are not inspected here, only
     * later in serialize.
     */
    public Object setValue(PmContext context, PmObject owner,
                           DataType dtType, Object value) {
        if (value != null && !(value instanceof List)) {
            throw new PmxException(106012,
                    new Object[]{value}, null);
        }
        return value;
    }

    public void validateSetValue(PmContext context, PmObject parent,
                                 DataType dataType, Object value) throws PmValueValidationException {
        if (value != null && !(value instanceof List)) {
            throw new PmxException(106012,
                    new Object[]{value}, null);
        }
    }


    @Override
    public void serialize(PmContext context, PmObject parent,
                          PmMemTransfer transfer, Object value) {
        // A null value stores a null serializable, which deserialize turns back into null rather
        // than an empty list.
        if (value != null) {
            if (!(value instanceof List)) {
                throw new PmxException(106012,
                        new Object[]{value}, null);
            }

            XmlDataType subType = (XmlDataType) transfer.getSubType(context);
            List<Object> list = new ArrayList<Object>();
            // An empty list skips the data environment lookup but still stores an empty ArrayList,
            // so it reads back as an empty list, not null.
            if (!(((List<?>) value).isEmpty())) {
                PmxGenxDataEnv dataEnv = IpmDsxDataSerializerAbstract.getDataEnv(context, parent);
                PmxSerializer ser = null;
                for (Object listItem : (List<?>) value) {
                    // The serializer is chosen per item, so a list that mixes value types renders
                    // each item with its own serializer, all under the same sub type.
                    ser = dataEnv.getSerializer(listItem);
                    if (ser == null) {
                        ser = dataEnv.getDefaultSerializer();
                    }
                    String serValue = ser.serialize(subType, listItem);
                    list.add(serValue);
                }
            }
            transfer.setSerializable((ArrayList<Object>) list);
        } else {
            transfer.setSerializable(null);
        }
    }

    @Override
    public Object deserialize(PmContext context, PmObject parent,
                              PmMemTransfer transfer) {
        Object ret = null;
        List<?> list = (List<?>) transfer.getSerializable(context);
        if (list != null) {
            XmlDataType subType = (XmlDataType) transfer.getSubType(context);
            PmxGenxDataEnv dataEnv = IpmDsxDataSerializerAbstract.getDataEnv(context, parent);

            List<Object> retList = new ArrayList<Object>();
            for (Object listItem : list) {
                // Each stored item must be a String, as serialize writes them; here the data
                // environment deserializes directly rather than through a chosen serializer.
                Object serValue = dataEnv.deserialize(subType, (String) listItem);
                retList.add(serValue);
            }
            ret = retList;
        }
        return ret;
    }

}
