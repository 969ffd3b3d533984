/*
 * Puts a per-name read cache in front of an expression Scope: getValue serves a cached value when
 * present, otherwise reads the wrapped scope and stores the result; setValue writes to both, and
 * hasVariable always asks the wrapped scope.
 */
package com.tibco.pvm.dataexch.xml.util;

import com.tibco.expr.core.Scope;

import java.util.Map;
import java.util.WeakHashMap;

public class ScopeWrapper<V> implements Scope<V>
{

    private final Scope<V> wrapped;
    private final Map<String, V> cache;

    public ScopeWrapper(Scope<V> scope)
    {
        this.wrapped = scope;
        this.cache = new WeakHashMap<String, V>();
    }

    public V getValue(String name)
    {
        V value = cache.get(name);
        // A null result is stored but still reads as a miss, so a name without a value goes back
        // to the wrapped scope on every call.
        if (value == null) {
            value = wrapped.getValue(name);
            cache.put(name, value);
            value = cache.get(name);
        }
        return value;
    }

    public void setValue(String name, V value)
    {
        wrapped.setValue(name, value);
        cache.put(name, value);
    }

    public boolean hasVariable(String name)
    {
        return wrapped.hasVariable(name);
    }

	public Scope<V> getWrappedScope() {
		return wrapped;
	}

}
