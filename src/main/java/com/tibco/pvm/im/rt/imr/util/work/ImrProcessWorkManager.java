/*
 * Gives the runtime a ProcessWorkManager that reaches each process work through its target's
 * process rather than a stored table. Every queue is reported as existing, refreshes do nothing,
 * and lookup by id or removal is unsupported.
 */
package com.tibco.pvm.im.rt.imr.util.work;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.infra.util.ProcessWork;
import com.tibco.pvm.infra.util.ProcessWorkManager;

public class ImrProcessWorkManager implements ProcessWorkManager {

    @Override
    public boolean processQueueExists(long processId) {
        return true;
    }

    @Override
    public void refreshProcessWork(PmContext context, long processId, boolean hasWorkItems) {
    }

    @Override
    public ProcessWork getProcessWork(PmContext activeContext, PmWorkUnit target) {
        // The process is fetched with a null context, and the cast fails for targets whose process
        // is not an ImrInstProcess.
        ImrInstProcess process = (ImrInstProcess) target.getProcess(null);
        return process.getProcessWork();
    }

    @Override
    public ProcessWork getProcessWork(PmContext activeContext, long processId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeProcessWork(ProcessWork processWork) {
        throw new UnsupportedOperationException();
    }

}
