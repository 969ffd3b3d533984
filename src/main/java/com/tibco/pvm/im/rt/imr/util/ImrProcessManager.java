/*
 * Gives access to the process instance creator, the process registry and the runtime logger.
 */
package com.tibco.pvm.im.rt.imr.util;

import com.tibco.pvm.im.rt.imr.ImrInstProcess;
import com.tibco.pvm.im.shared.util.ImProcessRegistry;

import org.slf4j.Logger;

public interface ImrProcessManager {

    public ImrProcessInstanceCreator getProcessInstanceCreator();

    public ImProcessRegistry<ImrInstProcess> getProcessRegistry();

    public Logger getLogger();
}
