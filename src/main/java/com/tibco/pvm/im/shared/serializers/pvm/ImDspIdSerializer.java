/*
 * Stores a PmId in the transfer object as its URI string and, on read, resolves that URI through
 * the context's object finder back to the found object's id.
 */
package com.tibco.pvm.im.shared.serializers.pvm;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.data.serializer.inmem.PmMemTransfer;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;
import com.tibco.pvm.api.session.PmContext;

/**
 *  Serializer for PVM ids, stored by their URI
 */
public class ImDspIdSerializer implements PmMemSerializer {

  @Override
  public void serialize(
    PmContext ctxt,
    PmObject instance,
    PmMemTransfer transfer,
    Object value)
  {
    // A null id writes nothing to the transfer object.
    if (value != null) {
        PmId id = (PmId) value;
        String uri = id.getURI();
        transfer.setSerializable(uri);
    }
  }

  @Override
  public Object deserialize(
    PmContext ctxt,
    PmObject instance,
    PmMemTransfer transfer)
  {
    PmId id = null;
    String uri = (String) transfer.getSerializable(ctxt);
    if (uri != null) {
        PmObject obj = ctxt.getObjectFinder().findObject(uri);
        // If the finder returns no object for the URI, the result is null rather than an id built
        // from the string.
        id = (obj == null)? null : obj.getId();
    }
    return id;
  }

  public Object setValue(PmContext ctxt, PmObject obj, DataType type, Object value) {
    return value;
  }

  public void validateSetValue(PmContext ctxt, PmObject obj, DataType type, Object value) throws PmValueValidationException {
    // Null fails the instanceof test, so a null id is rejected here even though serialize accepts
    // it.
    if (!(value instanceof PmId)) {
        throw new PmValueValidationException(100299, null, null, type, value);
    }
  }

}
