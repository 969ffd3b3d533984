/*
 * Group-wide lock held per engine, with untimed and timed acquire plus release.
 */
package com.tibco.pvm.infra.system.group;

import com.tibco.pvm.api.engine.PmEngine;

public interface IpmGroupStore {
    void acquireGroupLock(PmEngine engine);
    boolean acquireGroupLock(PmEngine engine, long timeoutMs);
    void releaseGroupLock(PmEngine engine);
}
