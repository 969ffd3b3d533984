package com.tibco.pvm.util.support;

import com.tibco.pvm.api.session.PmContext;

/**
 * The interface for doing coalescing
 * by the implementor
 */
public interface Coalesceable {
    /**
     * Coalesce handler implemented by the implementor
     * @param context  PmContext
     */
    public void coalesce(PmContext context);
}
