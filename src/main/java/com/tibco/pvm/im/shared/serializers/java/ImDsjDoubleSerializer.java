/*
 * Narrows the Java base serializer so only validation differs: checks go to the shared double
 * validator, while storing, serializing and deserializing are inherited unchanged.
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
public class ImDsjDoubleSerializer extends ImDsjBaseSerializer {
    @Override
    public void validateSetValue(PmContext ctxt, PmObject obj, DataType type, Object value) throws PmValueValidationException {
        // Null handling is also left to the validator.
        IpmDataValidator.validateDouble(type, value);
    }
}
