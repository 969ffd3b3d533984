/*
 * A database serializer over PmDbTransfer that adds deletion and raw-value access to serialize and
 * deserialize.
 */
package com.tibco.pvm.api.data.serializer.persist;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.PmSerializer;
import com.tibco.pvm.api.session.PmContext;

@SuppressWarnings("rawtypes")
public interface PmDbSerializer<T extends PmDbTransfer> extends PmSerializer<T>
{
    public void delete(PmContext context, PmObject object, T toDelete);
    public Object getRawValue(PmContext context, PmObject object, T toGet);
}
