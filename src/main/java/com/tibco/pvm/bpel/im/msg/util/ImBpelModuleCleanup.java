/*
 * Background job that purges the modules marked for deletion. It does so only when
 * IpmEngineUtil.okToPerformBgJob allows background work, logs at debug level before and after, and
 * always returns null.
 */
package com.tibco.pvm.bpel.im.msg.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.im.msg.service.ImBpelUtilServiceImpl;
import com.tibco.pvm.bpel.util.PmBpelUtilServiceManager;
import com.tibco.pvm.infra.system.engine.IpmEngineUtil;
import com.tibco.pvm.infra.util.block.IpmRunnable;

import org.slf4j.Logger;

/**
 * Background job for BPEL Module cleanup
 */
public class ImBpelModuleCleanup implements IpmRunnable<Object> {

    @Override
    public Object run(PmContext pmContext) {
        if (IpmEngineUtil.okToPerformBgJob(pmContext)) {
            Logger logger = pmContext.getSysContext().getLogger();
            logger.debug("BpelModuleCleanup: Purging Modules marked for deletion");
            // The cast requires the registered util service to be ImBpelUtilServiceImpl; any other
            // implementation throws a ClassCastException here.
            ImBpelUtilServiceImpl bpelUtilService = (ImBpelUtilServiceImpl)
                    PmBpelUtilServiceManager.getUtilService(pmContext);
            bpelUtilService.purgeMarkedModules(pmContext);
            logger.debug("BpelModuleCleanup: Done purging Modules marked for deletion");
        }
        return null;
    }
}
