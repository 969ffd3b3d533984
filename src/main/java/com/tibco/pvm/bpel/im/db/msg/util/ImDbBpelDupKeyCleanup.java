/*
 * Background job that purges expired duplicate keys through the checkpoint service, logging the
 * expired count before and after the purge. It does nothing unless the engine reports it is ok to
 * run background jobs, and it always returns null.
 */
package com.tibco.pvm.bpel.im.db.msg.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.engine.IpmEngineUtil;
import com.tibco.pvm.infra.util.block.IpmRunnable;
import com.tibco.pvm.services.checkpoint.PmCheckpointService;

public class ImDbBpelDupKeyCleanup
  implements IpmRunnable<Object> {

  @SuppressWarnings("unchecked")
  public Object run(PmContext ctx) {
    if(IpmEngineUtil.okToPerformBgJob(ctx)) {
      PmCheckpointService svc = (PmCheckpointService)ctx.getService("Checkpoint",
                                                                    PmCheckpointService.class);
      long count = svc.getExpiredDupKeyCnt();
      ctx.getSysContext().getLogger().debug(
        String.format("BpelDupKeyCleanup: Purging expired duplicate keys [%s expired]",
                      count));
      // The delete call is skipped when the count is zero or less, so an idle run costs only the
      // count query.
      if(count>0) {
        svc.deleteExpiredDupkeys(ctx);
      }
      ctx.getSysContext().getLogger().debug(
        String.format("BpelDupKeyCleanup: Done purging %s expired duplicate keys",
                      count));
    }
    return null;
  }

}
