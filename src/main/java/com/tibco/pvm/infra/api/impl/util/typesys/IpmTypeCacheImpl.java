/*
 * Keeps Type objects in a HashMap keyed by id and fills misses lazily. getType returns the cached
 * entry, or asks the IpmTypeLoader and stores what it returns. cacheType files a type under its
 * own getId. The protected constructor leaves the loader unset, so setTypeLoader must be called
 * before getType misses.
 */
package com.tibco.pvm.infra.api.impl.util.typesys;

import com.tibco.expr.core.util.type.Type;

import java.util.HashMap;
import java.util.Map;

public class IpmTypeCacheImpl<T extends Type> implements IpmTypeCache<T>
{
    private final Map<Integer, T> typeMap;
    private IpmTypeLoader<T> typeLoader;

    public IpmTypeCacheImpl(IpmTypeLoader<T> typeLoader)
    {
        this.typeMap = new HashMap<>();
        this.typeLoader = typeLoader;
    }

    protected IpmTypeCacheImpl()
    {
        this.typeMap = new HashMap<>();
    }

    public T getType(Integer id)
    {
        if (id == null) return null;
        T type = this.typeMap.get(id);
        // A stored null looks the same as a miss, so a loader that returned null is asked again on
        // each later call for that id.
        if (type == null)
        {
            type = this.typeLoader.loadType(id.intValue());
            this.typeMap.put(id, type);
        }
        return type;
    }

    public void cacheType(T type)
    {
        this.typeMap.put(type.getId(), type);
    }

    public boolean isTypeCached(int typeId)
    {
        return this.typeMap.containsKey(typeId);
    }

    public void setTypeLoader(IpmTypeLoader<T> loader)
    {
        this.typeLoader = loader;
    }
}
