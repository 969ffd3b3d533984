/*
 * Persists a reference to a PmObject rather than the object itself: serialize writes the URI of
 * the object's id, and deserialize looks that URI up with the context's object finder.
 */
package com.tibco.pvm.im.shared.serializers.pvm;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.data.serializer.inmem.PmMemTransfer;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;
import com.tibco.pvm.api.session.PmContext;

/**
 *  Serializer for PVM objects, stored by the URI of their id
 */
public class ImDspObjectSerializer implements PmMemSerializer {

  @Override
  public void serialize(
    PmContext ctxt,
    PmObject instance,
    PmMemTransfer transfer,
    Object value)
  {
    if (value != null) {
        PmObject obj = (PmObject) value;
        // If getId returns null, this chained call throws NullPointerException.
        String uri = obj.getId().getURI();
        transfer.setSerializable(uri);
    }
  }

  @Override
  public Object deserialize(
    PmContext ctxt,
    PmObject instance,
    PmMemTransfer transfer)
  {
    PmObject obj = null;
    String uri = (String) transfer.getSerializable(ctxt);
    if (uri != null) {
        // The result is whatever the finder returns for the URI, so an object it cannot find
        // yields null.
        obj = ctxt.getObjectFinder().findObject(uri);
    }
    return obj;
  }

  public Object setValue(PmContext ctxt, PmObject obj, DataType type, Object value) {
    return value;
  }

  public void validateSetValue(PmContext ctxt, PmObject obj, DataType type, Object value) throws PmValueValidationException {
    // Null values are rejected because instanceof is false for null.
    if (!(value instanceof PmObject)) {
        throw new PmValueValidationException(100299, null, null, type, value);
    }
  }
}
