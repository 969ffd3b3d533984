/*
 * Narrows the inherited getPrototype so that a definition's prototype is typed as a definition.
 */
package com.tibco.pvm.api;

import com.tibco.pvm.api.session.PmContext;

public interface PmProcessDefinition extends PmProcess {
    PmProcessDefinition getPrototype(PmContext context);
}
