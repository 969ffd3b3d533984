/*
 * Background job that asks the BPEL utility service to purge modules marked for deletion, logging
 * before and after. It acts only when the engine allows background jobs, and it always returns
 * null.
 */
package com.tibco.pvm.bpel.im.db.msg.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.util.PmBpelUtilServiceManager;
import com.tibco.pvm.infra.system.engine.IpmEngineUtil;
import com.tibco.pvm.infra.util.block.IpmRunnable;

public class ImDbBpelModuleCleanup
  implements IpmRunnable<Object> {

  public Object run(PmContext ctx) {
    if(IpmEngineUtil.okToPerformBgJob(ctx)) {
      ctx.getSysContext().getLogger().debug("BpelModuleCleanup: "+
                                            "Purging Modules marked for deletion");
      // The cast requires the registered utility service to be ImDbBpelUtilServiceImpl; any other
      // implementation makes this throw ClassCastException.
      ImDbBpelUtilServiceImpl svc = 
        (ImDbBpelUtilServiceImpl)PmBpelUtilServiceManager.getUtilService(ctx);
      svc.purgeMarkedModules(ctx);
      ctx.getSysContext().getLogger().debug("BpelModuleCleanup: "+
                                            "Done purging Modules marked for deletion");
    }
    return null;
  }

}
