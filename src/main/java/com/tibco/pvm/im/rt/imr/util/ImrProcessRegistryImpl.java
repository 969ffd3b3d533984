/*
 * Process registry whose new process ids come from the supplied long id generator. All other
 * registry behavior comes from ImProcessRegistryAbstract.
 */
package com.tibco.pvm.im.rt.imr.util;

import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.shared.util.ImProcessRegistryAbstract;
import com.tibco.pvm.infra.util.IpmIdGenLong;

public class ImrProcessRegistryImpl extends ImProcessRegistryAbstract<ImrInstProcess> {

    private final IpmIdGenLong idGen;
    
    public ImrProcessRegistryImpl(IpmIdGenLong idGen) {
        this.idGen = idGen;
    }

    /**
     * Each call takes the generator's next id, so id uniqueness depends on that generator.
     */
    @Override
    public long generateId() {
        return idGen.nextId();
    }
}
