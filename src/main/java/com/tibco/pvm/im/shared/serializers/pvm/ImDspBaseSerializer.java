/*
 * Handles PVM datatypes that are kept in their own serializable form: setValue passes values
 * through unchanged, serialize writes them to the transfer object as a Serializable, and
 * deserialize reads them back. Validation maps the declared type to a PVM type enum and checks the
 * value's runtime class against it.
 */
package com.tibco.pvm.im.shared.serializers.pvm;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.data.serializer.inmem.PmMemTransfer;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmTokenBlocker;
import com.tibco.pvm.dataexch.pvm.PvmDataType;

import java.io.Serializable;
import java.util.List;

/**
 *  Base serializer for the PVM datatypes
 */
public class ImDspBaseSerializer implements PmMemSerializer {

  public ImDspBaseSerializer() {
  }

  @Override
  public void serialize(
    PmContext ctxt,
    PmObject instance,
    PmMemTransfer transfer,
    Object value)
  {
      // The cast throws ClassCastException for a value that is not Serializable; null passes
      // through the cast.
      transfer.setSerializable((Serializable)value);
  }

  @Override
  public Object deserialize(
    PmContext ctxt,
    PmObject instance,
    PmMemTransfer transfer)
  {
    return transfer.getSerializable(ctxt);
  }

  public void validateSetValue(PmContext ctxt, PmObject obj, DataType type, Object value) throws PmValueValidationException {

    PvmDataType dt = PvmDataType.toTypeEnum(type);
    // Unlike the Java base serializer there is no early return for null, so a null value fails
    // every instanceof test and is rejected.
    boolean valid = false;
    switch(dt) {
      case ID         : valid = (value instanceof PmId); break;
      case OBJECT     : valid = (value instanceof PmObject); break;
      case OBJECT_TYPE: valid = (value instanceof PmObjectType); break;
      case OBJECT_SPACE: valid = (value instanceof PmObjectSpace); break;
      case TOKEN_BLOCKER: valid = (value instanceof PmTokenBlocker); break;
      case LIST        : valid = (value instanceof List); break;
      // An enum constant not covered above raises IllegalStateException rather than a validation
      // exception.
      default: throw new IllegalStateException("Unknown PVM Data Type ("+dt+")");
    }

    if (!valid) {
        throw new PmValueValidationException(100299, null, null, type, value);
    }
  }

  public Object setValue(PmContext ctxt, PmObject obj, DataType type, Object value) {
    return value;
  }
}
