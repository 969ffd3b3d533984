/*
 * Factory contract for in-memory process instances that can also record the parent process, the
 * spawning task and whether the process runs inline.
 */
package com.tibco.pvm.im.rt.imr.util;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.rt.imr.ImrInstTask;
import com.tibco.pvm.im.shared.util.ImProcessInstanceCreator;

public interface ImrProcessInstanceCreator extends ImProcessInstanceCreator{

    /**
     * Creates and returns a sub-process instance linked to its parent and spawner.
     */
    public ImrInstProcess createInstance(PmContext context, PmModule ownerModule, PmProcessDefinition definition, ImrInstProcess parentProcess, ImrInstTask spawner, String name, boolean isInline);
}
