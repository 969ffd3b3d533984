package com.tibco.pvm.im.rt.imr.util;

import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.infra.api.util.IpmLinkTracker;

/**
 * Link tracker that does nothing when a link's source task is updated.
 */
public class ImrLinkTracker implements IpmLinkTracker {

    public void updateFromTask(PmLink link, PmTask fromTask) {
    }

}
