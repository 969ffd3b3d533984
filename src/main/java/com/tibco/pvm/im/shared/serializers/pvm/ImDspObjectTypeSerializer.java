/*
 * Stores a PmObjectType by its id and, on read, looks that id up in the session's object system
 * catalog to get the type back.
 */
package com.tibco.pvm.im.shared.serializers.pvm;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.data.serializer.inmem.PmMemTransfer;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.obj.sys.PmObjectSystemCatalog;
import com.tibco.pvm.api.session.PmContext;

/**
 *  Serializer for PVM object types, stored by their type id
 */
public class ImDspObjectTypeSerializer  implements PmMemSerializer {

  public ImDspObjectTypeSerializer() {
  }

  @Override
  public void serialize(
    PmContext ctxt,
    PmObject instance,
    PmMemTransfer transfer,
    Object value)
  {
    // A null type writes nothing.
    if (value != null) {
        PmObjectType objType = (PmObjectType) value;
        // Deserialize casts whatever is stored here to Integer, so the id must box to an Integer.
        transfer.setSerializable(objType.getId());
    }
  }

  @Override
  public Object deserialize(
            PmContext ctxt,
            PmObject instance,
            PmMemTransfer transfer)
  {
    PmObjectType type = null;
    Integer id = (Integer)transfer.getSerializable(ctxt);
    if (id != null) {
        // The catalog is fetched from the context's session on every deserialize call rather than
        // kept in a field.
        PmObjectSystemCatalog objSys = ctxt.getSession().getObjectSystemCatalog();
        type = objSys.getType(id);
    }
    return type;
  }

  public Object setValue(PmContext ctxt, PmObject obj, DataType type, Object value) {
    return value;
  }

  public void validateSetValue(PmContext ctxt, PmObject obj, DataType type, Object value) throws PmValueValidationException {
    // instanceof is false for null, so a null type fails validation.
    if (!(value instanceof PmObjectType)) {
        throw new PmValueValidationException(100299, null, null, type, value);
    }
  }
}
