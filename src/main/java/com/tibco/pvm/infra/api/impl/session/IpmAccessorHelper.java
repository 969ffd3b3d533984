/*
 * Static helper that reaches the bean accessor held behind a context; the private constructor
 * blocks instances.
 */
package com.tibco.pvm.infra.api.impl.session;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;

public class IpmAccessorHelper {
    private IpmAccessorHelper() {}
    
    /**
     * Only IpmContextImpl carries an accessor; any other context, or null (instanceof is false),
     * raises IllegalArgumentException.
     */
    public static IpmBeanAccessor getBeanAccessor(PmContext context) {
        if(context instanceof IpmContextImpl) {
            IpmContextImpl ctxImpl = (IpmContextImpl) context;
            return ctxImpl.getBeanAccessor();
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }
}
