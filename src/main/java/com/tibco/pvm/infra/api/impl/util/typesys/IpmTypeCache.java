/*
 * Caches Type objects by integer id, with lookup, insertion and a presence check.
 */
package com.tibco.pvm.infra.api.impl.util.typesys;

import com.tibco.expr.core.util.type.Type;

public interface IpmTypeCache<T extends Type> {
    public T getType(Integer typeId);

    public void cacheType(T type);

    public boolean isTypeCached(int typeId);
}
