/*
 * Work queue manager that only tracks an active flag between activate and deactivate calls. It
 * runs no work and owns no queue.
 */
package com.tibco.pvm.im.rt.imr.runner.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.support.work.Work;
import com.tibco.pvm.infra.support.work.WorkQueueManager;
import com.tibco.pvm.infra.support.work.WorkRunnable;

import java.util.concurrent.BlockingQueue;

public class ImrRunnerWorkQueueManager implements WorkQueueManager {

    private boolean active;

    /**
     * Work passed here is dropped whatever its priority or request type.
     */
    public void scheduleWork(Work work, short priority, short requestType) {
        //intentional no-op
    }

    public void activate(PmContext context) {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returns null, so callers must handle having no queue.
     */
    public BlockingQueue<WorkRunnable> getWorkQueue() {
        return null;
    }
}
