/*
 * Looks up the sub-process service bean through the bean accessor bound to the given context.
 */
package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;

public class IpmImSubProcessManager {

    /**
     * Private, so this holder of a static lookup is never instantiated.
     */
    private IpmImSubProcessManager() {

    }

    public static IpmImSubProcessService getService(PmContext context) {
        IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);
        return accessor.getBean("pvm-service-sub-proc", IpmImSubProcessService.class);
    }

}
