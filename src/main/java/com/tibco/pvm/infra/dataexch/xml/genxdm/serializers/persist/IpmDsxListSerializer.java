/*
 * Stores a list-valued XML field as one blob holding a list of strings. Each item is rendered
 * under the transfer's sub type by the serializer the data environment picks for it. deserialize
 * reverses this with the default serializer and keeps null entries as null. The list never goes to
 * the typed or string columns and no kind marker is set, so getRawValue is overridden to return
 * the deserialized list instead of the base class's marker-driven lookup.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist;

import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.persist.PmDbTransfer;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.PmxSerializer;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;
import com.tibco.pvm.util.db.PmDbLobUtil;

import java.sql.Blob;
import java.util.ArrayList;
import java.util.List;

public class IpmDsxListSerializer<N, A> extends IpmDsxDataSerializerAbstract<N, A> {

    public IpmDsxListSerializer() {
        // No query field is configured; this class never reaches the base class's conversion that
        // reads it.
        super(null);
    }

    @Override
    public void serialize(PmContext context, PmObject parent, PmDbTransfer transfer, Object value) {
        if (value == null)
            transfer.setValueNull();
        else {
            XmlDataType subType = (XmlDataType) transfer.getSubType(context);
            List<String> list = new ArrayList<String>();
            PmxGenxDataEnv dataEnv = getDataEnv(context, parent);
            PmxSerializer<N> ser = null;

            if (value instanceof List<?>) {
                for (Object listItem : (List<?>) value) {
                    // Null items are kept as null entries so positions and length survive a round
                    // trip; for example, [a, null, b] stays three items.
                    if (listItem != null) {
                        ser = dataEnv.getSerializer(listItem);
                        if (ser == null) {
                            ser = dataEnv.getDefaultSerializer();
                        }
                        String serValue = ser.serialize(subType, listItem);
                        list.add(serValue);
                    } else {
                        // If item is null, add null to the serialized values
                        list.add(null);
                    }
                }
            } else {
                // A non-list value is stored as a single element
                ser = dataEnv.getSerializer(value);
                if (ser == null) {
                    ser = dataEnv.getDefaultSerializer();
                }
                String serValue = ser.serialize(subType, value);
                list.add(serValue);
            }

            // Serialize object to the transfer
            Blob blob = PmDbLobUtil.createBlob(context, list);
            // The blob is written whatever the size, unlike the base class's 512-character limit
            // for strings.
            transfer.setBlobValue(blob);

        }
    }

    @Override
    public Object deserialize(PmContext context, PmObject parent, PmDbTransfer transfer) {
        // Get the data from the transfer
        if (!transfer.isValueNull()) {
            List<Object> list = new ArrayList<Object>();

            Blob blob = transfer.getBlobValue();
            List<String> serList = (List<String>) PmDbLobUtil.getBlobAsObject(context, blob);

            XmlDataType subType = (XmlDataType) transfer.getSubType(context);
            PmxGenxDataEnv dataEnv = getDataEnv(context, parent);
            PmxSerializer<N> ser = dataEnv.getDefaultSerializer();
            // Every item is read with the default serializer, whatever serializer wrote it.
            for (String str : serList) {
                if (str != null) {
                    Object serValue = ser.deserialize(subType, str);
                    list.add(serValue);
                } else {
                    // If serialized value is null, keep it as is
                    list.add(str);
                }

            }
            return list;
        } else {
            // A null transfer yields an empty list, not null, so a stored null value reads back as
            // an empty list.
            return new ArrayList<Object>();
        }
    }


    public void delete(PmContext context, PmObject parent, PmDbTransfer dbTransfer) {
    }

    @Override
    public Object getRawValue(PmContext context, PmObject parent, PmDbTransfer transfer) {
        // The raw form equals the deserialized list because there is no separate column value to
        // return.
        return deserialize(context, parent, transfer);
    }
}
