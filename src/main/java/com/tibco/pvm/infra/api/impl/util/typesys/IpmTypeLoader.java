/*
 * Loads one Type by integer id; IpmTypeCacheImpl calls it on a cache miss.
 */
package com.tibco.pvm.infra.api.impl.util.typesys;

import com.tibco.expr.core.util.type.Type;

public interface IpmTypeLoader<T extends Type>
{
    public T loadType(int id);
}
