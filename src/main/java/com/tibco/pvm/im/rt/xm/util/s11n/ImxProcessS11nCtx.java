/*
 * Carries what serializing a process needs: the master process given by the caller and the
 * serializer registry looked up through the context's bean accessor. Both are fixed at
 * construction and exposed through read-only getters.
 */
package com.tibco.pvm.im.rt.xm.util.s11n;

import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.xm.ImxInstProcess;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;

public class ImxProcessS11nCtx {

    private final ImxInstProcess masterProcess;
    private final IpmSerializerRegistry serializerRegistry;

    public ImxProcessS11nCtx(PmContext context, ImxInstProcess masterProcess) {
        this.masterProcess = masterProcess;
        IpmBeanAccessor beanAccessor = IpmAccessorHelper.getBeanAccessor(context);
        // Fetched by bean name once per context, so the registry is resolved only when the context
        // is created.
        serializerRegistry = (IpmSerializerRegistry) beanAccessor.getBean("pvm-serializer-registry", IpmSerializerRegistry.class);
    }

    public PmProcess getMasterProcess() {
        // Returned through the wider PmProcess type, although the stored value is an
        // ImxInstProcess.
        return masterProcess;
    }

    public IpmSerializerRegistry getSerializerRegistry() {
        return serializerRegistry;
    }
}
