package com.tibco.pvm.ext.signal;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;

/**
 * PVM signal-api sevice manager.
 */
public class PmExtSigServiceManager {
    /**
     * Private constructor keeps this a static-only holder; it is never instantiated.
     */
    private PmExtSigServiceManager() {}

    /**
     * Retrieve the SignalService running in this PVM 
     * @param context PmContext
     * @return PmExtSignalService
     */
    public static PmExtSignalService getSignalService(PmContext context) {


        // The bean accessor is resolved per context, so the service returned belongs to the PVM
        // that context is running in.
        final IpmBeanAccessor beanAccessor = IpmAccessorHelper.getBeanAccessor(context);
        return (PmExtSignalService) beanAccessor.getBean("pvm-bpel-signalService",
                                                         PmExtSignalService.class);
    }

}
