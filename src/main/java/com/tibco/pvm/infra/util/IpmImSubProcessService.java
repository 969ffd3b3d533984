/*
 * Sets the status and traits of a process instance, within a given context.
 */
package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;

public interface IpmImSubProcessService {
	
    void setStatus(PmContext context, PmProcessInstance procInst, short status);

    void setTraits(PmContext context, PmProcessInstance procInst, Integer traits);
}
