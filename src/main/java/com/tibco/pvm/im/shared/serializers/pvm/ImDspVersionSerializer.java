/*
 * Handles version values that may be a String or an Integer, validating for exactly those two
 * classes and passing them through the transfer object as they are.
 */
package com.tibco.pvm.im.shared.serializers.pvm;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.data.serializer.inmem.PmMemTransfer;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;
import com.tibco.pvm.api.session.PmContext;

import java.io.Serializable;

/**
 *  Serializer for PVM version values
 */
public class ImDspVersionSerializer implements PmMemSerializer {

  @Override
  public void serialize(
    PmContext ctxt,
    PmObject instance,
    PmMemTransfer transfer,
    Object value)
  {
    if (value != null) {
        // it may be string or integer that need to be serialized
        transfer.setSerializable((Serializable)value);
    }
  }

  @Override
  public Object deserialize(
    PmContext ctxt,
    PmObject instance,
    PmMemTransfer transfer)
  {
    // No conversion happens on read; the stored Serializable is returned as is, with no cast to
    // either class.
    return transfer.getSerializable(ctxt);
  }

  public Object setValue(PmContext ctxt, PmObject obj, DataType type, Object value) {
    return value;
  }

  public void validateSetValue(PmContext ctxt, PmObject obj, DataType type, Object value) throws PmValueValidationException {
    // Any other Number, such as a Long or Short, is rejected, as is null.
    if (!(value instanceof String || value instanceof Integer)) {
        throw new PmValueValidationException(100299, null, null, type, value);
    }
  }

}
