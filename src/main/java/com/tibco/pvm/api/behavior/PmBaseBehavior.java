package com.tibco.pvm.api.behavior;

import com.tibco.pvm.api.session.PmContext;

/**
 * Root interface for PVM object behavior.
 */
public interface PmBaseBehavior {
    /**
     * Allows behavior objects an opportunity to perform any initialization
     * required with respect to a particular context or model object instance.
     *
     * @param    context                the PM session specific context.
     * @param    object                an instance of an object that extends the
     *                behavior class within the running process session.
     */
    public void initialize(PmContext context, Object object);
}
