/*
 * Declares the single hook that the instance manager delegates to for building a process instance
 * of a definition, under an owner module, with a given name.
 */
package com.tibco.pvm.im.shared.util;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;

public interface ImProcessInstanceCreator {
    public PmProcessInstance createInstance(PmContext pmContext, PmModule pmOwnerModule, PmProcessDefinition pmProcessDefinition,
                                            String name);
}
