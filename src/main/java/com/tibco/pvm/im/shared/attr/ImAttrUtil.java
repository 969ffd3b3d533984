/*
 * Turns attribute values into serializable buffers and back, using the in-memory serializer
 * registered for each attribute's data type. The map overloads only forward the map's values to
 * the collection overloads. Deserialization first re-binds each attribute to the given owner and
 * lets it coalesce, then builds the Java value and clears the buffer. Both directions stop at the
 * first failure and report it as a PmModelException naming the attribute being processed.
 */
package com.tibco.pvm.im.shared.attr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.data.serializer.inmem.PmMemTransfer;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.util.attr.IpmAttribute;
import com.tibco.pvm.infra.util.IpmSerializerHolder;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;
import com.tibco.pvm.util.support.Coalesceable;

import java.util.Collection;
import java.util.Map;

/**
 * Serialization utilities for IpmAttribute.
 *
 */
public class ImAttrUtil
{
    private ImAttrUtil() {}

    public static void serializeAttrs(PmContext ctx,
                                      PmObject owner,
                                      IpmSerializerRegistry regs,
                                      Map<String, IpmAttribute> attrs)
    {
        // Null or empty input returns at once, so callers may pass an attribute map that was never
        // filled.
        if (attrs == null || attrs.isEmpty())
            return;
        serializeAttrs(ctx, owner, regs, attrs.values());
    }

    public static void serializeAttrs(PmContext ctx,
                                      PmObject owner,
                                      IpmSerializerRegistry regs,
                                      Collection<IpmAttribute> attrs)
    {
        if (attrs == null || attrs.isEmpty())
            return;

        // Updated before each attribute's work so the catch can name the attribute that failed; it
        // stays null only if the first getName call throws.
        String attrName = null;
        try
        {
            for (IpmAttribute attr: attrs)
            {
                attrName = attr.getName();
                DataType dataType = attr.getDataType();
                IpmSerializerHolder holder = regs.getSerializer(dataType, false);
                // Attributes whose data type has no registered serializer are skipped and keep
                // whatever value and buffer they already hold.
                if (holder != null)
                {
                    //
                    // get serializable data from serializer
                    //
                    PmMemSerializer serializer = (PmMemSerializer)holder.getSerializer();
                    // The attribute itself is the transfer target, so it must implement
                    // PmMemTransfer; a ClassCastException here is wrapped like any other failure.
                    serializer.serialize(ctx, owner, (PmMemTransfer)attr, attr.getValue());
                }
            }
        }
        catch (Exception ex)
        {
            // Attributes before the failing one stay serialized, and the rest are not touched.
            throw new PmModelException(102109, new Object[]{attrName}, ex, owner);
        }
    }

    public static void deserializeAttrs(PmContext ctx,
                                      PmObject owner,
                                      IpmSerializerRegistry regs,
                                      Map<String, IpmAttribute> attrs)
    {
        if (attrs == null || attrs.isEmpty())
            return;

        deserializeAttrs(ctx, owner, regs, attrs.values());
    }

    public static void deserializeAttrs(PmContext ctx,
                                      PmObject owner,
                                      IpmSerializerRegistry regs,
                                      Collection<IpmAttribute> attrs)
    {
        if (attrs == null || attrs.isEmpty())
            return;

        String attrName = null;
        try
        {
            for (IpmAttribute attr : attrs) {
                // The owner is reset and the attribute coalesced before its data type is read,
                // because an ImAttribute read from a stream holds only a type name and resolves
                // its DataType from the owner's module during coalesce.
                attrName = attr.getName();
                //
                // reset the owner
                //
                attr.setOwner(owner);

                //
                // coalesce
                //
                if (attr instanceof Coalesceable)
                    ((Coalesceable) attr).coalesce(ctx);

                //
                // populate value
                //
                attrName = attr.getName();
                DataType dataType = attr.getDataType();
                IpmSerializerHolder holder = regs.getSerializer(dataType, false);
                if (holder != null)
                {
                    //
                    // build java value
                    //
                    PmMemSerializer serializer = (PmMemSerializer)holder.getSerializer();
                    // The serializer reads the buffer held by the attribute and builds the Java
                    // value; setAttributeValue stores it, and the buffer is then dropped so only
                    // the live value is kept.
                    Object value = serializer.deserialize(ctx, owner, (PmMemTransfer)attr);
                    attr.setAttributeValue(value);

                    //
                    // release serializable data
                    //
                    ((PmMemTransfer)attr).setSerializable(null);
                }
            }
        }
        catch (Exception ex)
        {
            throw new PmModelException(102110, new Object[]{attrName}, ex, owner);
        }
    }
}
