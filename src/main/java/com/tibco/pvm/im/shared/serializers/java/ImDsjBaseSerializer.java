package com.tibco.pvm.im.shared.serializers.java;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.data.serializer.inmem.PmMemTransfer;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;
import com.tibco.pvm.api.session.PmContext;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 *  Base serializer implementations for the Java datatypes
 */
public class ImDsjBaseSerializer implements PmMemSerializer {
    /**
     * Values pass through unchanged, since Java datatypes are stored as the caller gave them.
     */
    public Object setValue(PmContext ctxt, PmObject obj, DataType type, Object value) {
        return value;
    }

    public void validateSetValue(PmContext ctxt, PmObject obj, DataType type, Object value) throws PmValueValidationException {
        JavaDataTypes dt = JavaDataTypes.toTypeEnum(type);
        // A null value is accepted for every Java datatype, so the type checks below run only on
        // non-null values.
        if (value == null) {
            return;
        }

        boolean valid = false;
        switch(dt) {
            case STRING: valid = (value instanceof String); break;
            case BOOLEAN: valid = (value instanceof Boolean); break;
            case DATE: valid = (value instanceof Date); break;
            case BYTE_ARRAY: valid = (value instanceof byte[]); break;
            case SERIALIZABLE: valid = (value instanceof Serializable); break;
            case LIST: valid = (value instanceof List); break;
            // Datatypes without a case here, such as numbers, must use a subclass that overrides
            // this method, or this throws.
            default: throw new IllegalStateException("Unknown Java Data Type ("+type+")");
        }

        if (!valid) {
            throw new PmValueValidationException(100299, null, null, type, value);
        }
    }

    /**
     *  Serialize the instance
     *
     *  @param ctxt The Pvm context
     *  @param instance The target object
     *  @param transfer The transfer  object
     *  @param value The value to serialize
     */
    @Override
    public void serialize(
        PmContext ctxt,
        PmObject instance,
        PmMemTransfer transfer,
        Object value)
    {
        // The cast fails with ClassCastException for values that are not Serializable;
        // validateSetValue checks this only for the SERIALIZABLE type.
        transfer.setSerializable((Serializable) value);
    }

    /**
     *  Deserialize the instance
     *
     *  @param ctxt The Pvm context
     *  @param instance The target object
     *  @param transfer The transfer  object
     *
     *  @return Returns the deserialized object.
     */
    @Override
    public Object deserialize(
        PmContext ctxt,
        PmObject instance,
        PmMemTransfer transfer)
    {
        return transfer.getSerializable(ctxt);
    }
}
