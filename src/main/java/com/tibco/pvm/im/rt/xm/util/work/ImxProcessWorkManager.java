/*
 * Maps work units to the process work queues held by in-memory processes. Only lookup by work unit
 * is supported: it goes to the unit's process and returns that process's own queue, while lookup
 * or removal by id throws UnsupportedOperationException.
 */
package com.tibco.pvm.im.rt.xm.util.work;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.xm.ImxInstProcess;
import com.tibco.pvm.infra.util.ProcessWork;
import com.tibco.pvm.infra.util.ProcessWorkManager;

public class ImxProcessWorkManager implements ProcessWorkManager {

    public boolean processQueueExists(long processId) {
        // Every id reports an existing queue, because each queue lives on its process object.
        return true;
    }

    /**
     * Nothing to refresh, since queues are not kept separately from their processes.
     */
    public void refreshProcessWork(PmContext context, long OwnerModuleId, boolean removeLocal) {
    }

    public ProcessWork getProcessWork(PmContext context, PmWorkUnit target) {
        // A null context is passed, and the cast requires the unit's process to be an
        // ImxInstProcess, otherwise a ClassCastException is thrown.
        ImxInstProcess process = (ImxInstProcess) target.getProcess(null);
        return process.getProcessWork();
    }

    public ProcessWork getProcessWork(PmContext context, long processId) {
        throw new UnsupportedOperationException();
    }

    public void removeProcessWork(ProcessWork processWork) {
        throw new UnsupportedOperationException();
    }

}
