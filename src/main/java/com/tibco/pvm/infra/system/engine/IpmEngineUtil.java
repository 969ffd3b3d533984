/*
 * Decides whether the local engine may run a background job: it must lead the group, not be
 * preparing to stop, and be running or starting.
 */
package com.tibco.pvm.infra.system.engine;

import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.api.session.PmContext;

public class IpmEngineUtil {
    private IpmEngineUtil() {

    }

    public static boolean okToPerformBgJob(PmContext ectx) {
        // A null context gives no engine to ask, so the answer is no.
        if (ectx == null) {
            return false;
        }

        PmLocalEngine engine = ectx.getLocalEngine();
        if (engine.isLeader() && !engine.isPreparingForStop(ectx) &&
                (engine.getState() == PmLocalEngine.State.RUNNING ||
                 engine.getState() == PmLocalEngine.State.STARTING)) {
            return true;
        }

        return false;
    }
}
