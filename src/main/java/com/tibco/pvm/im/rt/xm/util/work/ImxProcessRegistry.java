/*
 * Registry of in-memory process instances that draws new process ids from an injected long id
 * generator; storage and lookup come from the abstract base.
 */
package com.tibco.pvm.im.rt.xm.util.work;

import com.tibco.pvm.im.rt.xm.ImxInstProcess;
import com.tibco.pvm.im.shared.util.ImProcessRegistryAbstract;
import com.tibco.pvm.im.util.id.ImIdGenLong;

public class ImxProcessRegistry extends ImProcessRegistryAbstract<ImxInstProcess> {

    private final ImIdGenLong idGen;

    public ImxProcessRegistry(ImIdGenLong idGen) {
        this.idGen = idGen;
    }

    /**
     * Each call takes the next value from the shared generator, so distinct ids depend on that
     * generator.
     */
    public long generateId() {
        return idGen.nextId();
    }
}
