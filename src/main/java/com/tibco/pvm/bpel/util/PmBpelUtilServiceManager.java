/*
 * Non-instantiable static entry point. It finds the bean accessor bound to the given context and
 * returns the PmBpelUtilService bean, looked up by its name and its interface type.
 */
package com.tibco.pvm.bpel.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;

public class PmBpelUtilServiceManager
{
    private PmBpelUtilServiceManager()
    {
    }
    
    public static PmBpelUtilService getUtilService(PmContext context)
    {
        IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);
        return (PmBpelUtilService)accessor.getBean("pvm-bpel-utilService", PmBpelUtilService.class);
    }
}
