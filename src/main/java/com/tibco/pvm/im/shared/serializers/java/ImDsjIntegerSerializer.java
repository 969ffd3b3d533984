/*
 * Validates integer values with the long validator, then narrows any accepted Number to an Integer
 * before storage; serializing and deserializing are inherited from the Java base serializer.
 */
package com.tibco.pvm.im.shared.serializers.java;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.data.IpmDataValidator;

/**
 *  Serializer implementations for Java datatypes
 *
 */
public class ImDsjIntegerSerializer extends ImDsjBaseSerializer {
    @Override
    public void validateSetValue(PmContext ctxt, PmObject obj, DataType type, Object value) throws PmValueValidationException {
        // Like the long serializer, the integral check, null included, is left to the validator.
        IpmDataValidator.validateLong(type, value);
    }

    @Override
    public Object setValue(PmContext ctxt, PmObject obj, DataType type, Object value) {
        Integer intVal = null;
        if (value != null) {
            if (value instanceof Integer) {
                intVal = (Integer)value;
            } else {
                // Any other Number is truncated to int, so a Long of 4294967297 becomes 1 and a
                // Double of 2.9 becomes 2; a non-Number value would throw ClassCastException here.
                intVal = ((Number)value).intValue();
            }
        }
        return intVal;
    }
}
