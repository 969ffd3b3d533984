/*
 * Stores a PmObjectSpace as its short code and rebuilds it on read through PmObjectSpace.fromCode,
 * so the transfer object holds only the code.
 */
package com.tibco.pvm.im.shared.serializers.pvm;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.data.serializer.inmem.PmMemTransfer;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;

/**
 *  Serializer for PVM object spaces, stored by their code
 */
public class ImDspObjectSpaceSerializer implements PmMemSerializer {

  @Override
  public void serialize(
    PmContext ctxt,
    PmObject instance,
    PmMemTransfer transfer,
    Object value)
  {
    if (value != null) {
        PmObjectSpace objSpace = (PmObjectSpace) value;
        short code = objSpace.toCode();
        // The short is autoboxed to a Short, which is the type deserialize casts back to.
        transfer.setSerializable(code);
    }
  }

  @Override
  public Object deserialize(
            PmContext ctxt, PmObject instance,
            PmMemTransfer transfer)
  {
    PmObjectSpace objSpace = null;
    // A stored value of any other type makes this cast throw ClassCastException.
    Short code = (Short) transfer.getSerializable(ctxt);
    // A null code leaves the result null instead of calling fromCode.
    if (code != null) {
        objSpace = PmObjectSpace.fromCode(code);
    }
    return objSpace;
  }

  public Object setValue(PmContext ctxt, PmObject obj, DataType type, Object value) {
    return value;
  }

  public void validateSetValue(PmContext ctxt, PmObject obj, DataType type, Object value) throws PmValueValidationException {
    // Null fails this test, so only a non-null object space passes validation.
    if (!(value instanceof PmObjectSpace)) {
        throw new PmValueValidationException(100299, null, null, type, value);
    }
  }
}
