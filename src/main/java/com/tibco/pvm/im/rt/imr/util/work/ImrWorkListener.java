/*
 * Callback told when work is queued for an in-memory process.
 */
package com.tibco.pvm.im.rt.imr.util.work;

import com.tibco.pvm.im.rt.imr.ImrInstProcess;

public interface ImrWorkListener {

        void workScheduled(ImrInstProcess process);

}
