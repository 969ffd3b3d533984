/*
 * Finds a ProcessWork by work unit or by numeric message-source id, removes one, checks whether a
 * queue exists for an id, and refreshes one.
 */
package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;

public interface ProcessWorkManager {
    ProcessWork getProcessWork(PmContext context, PmWorkUnit wunit);

    ProcessWork getProcessWork(PmContext context, long msgSrcId);

    void removeProcessWork(ProcessWork onEvtWork);

    boolean processQueueExists(long msgSrcId);

    void refreshProcessWork(PmContext context, long msgSrcId, boolean remove);
}
