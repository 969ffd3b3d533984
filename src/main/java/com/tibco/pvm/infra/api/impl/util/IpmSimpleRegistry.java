/*
 * Maps string ids to items in an unsynchronized HashMap; re-registering an id replaces its item,
 * and unknown ids give null.
 */
package com.tibco.pvm.infra.api.impl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IpmSimpleRegistry<E> {
    public IpmSimpleRegistry() {
        items = new HashMap<String, E>();
    }

    public void registerItem(String id, E item) {
        items.put(id, item);
    }

    public void unRegisterItem(String id) {
        items.remove(id);
    }

    public E getRegisteredItem(String id) {
        E i = items.get(id);
        return i;
    }
    
    /**
     * A fresh list on each call, in no set order.
     */
    public List<E> getRegisteredItems() {
        return new ArrayList<E>(items.values());
    }
    
    private final Map<String, E> items;
}
