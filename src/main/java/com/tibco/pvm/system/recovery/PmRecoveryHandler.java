package com.tibco.pvm.system.recovery;

import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.session.PmContext;

/**
 * A PmRecoveryHandler handles distributed failure recovery. It is notified
 * on recovery and when resources and checkpoints are allocated.
 */
public interface PmRecoveryHandler {

    /**
     * This is called on recovery with a context that can reallocate resources.
     */
    void onRecovery(PmRecoveryContext ctx);

    /**
     * The isCreate flag tells a newly created resource apart from one that was reallocated.
     */
    void onResourceAllocated(PmContext ctx, PmResource resource, boolean isCreate);

    void onCheckpointsAllocated(PmContext ctx, PmResource resource);

}
