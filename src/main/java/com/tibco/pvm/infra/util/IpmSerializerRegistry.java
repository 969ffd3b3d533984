/*
 * Declares how serializers are registered and looked up: by data type plus a list flag, by type
 * name for defaults, or by numeric id. Type lookups return the holder, so callers also get the id.
 */
package com.tibco.pvm.infra.util;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.data.serializer.PmSerializer;
import com.tibco.pvm.api.session.PmContext;

public interface IpmSerializerRegistry {
    void registerSerializer(PmContext context, DataType type, String typeName, boolean isList);
    void registerDefaultSerializer(PmContext context,String typeName, String defaultTypeName, boolean defaultIsList);
    IpmSerializerHolder getSerializer(DataType type, boolean isList);
    PmSerializer getDefaultSerializer(String defaultTypeName, boolean defaultIsList);
    PmSerializer getSerializer(int serializerId);
}
