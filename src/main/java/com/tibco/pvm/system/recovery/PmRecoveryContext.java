package com.tibco.pvm.system.recovery;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.session.PmContext;

import java.util.List;

/**
 * Recovery context provides access to the recovery data such as the
 * current engine and the active engines, and allows resources to be
 * reallocated to another engine.
 */
public interface PmRecoveryContext {

    /**
     * This is the context that recovery work runs under.
     */
    PmContext getPmContext();

    PmEngine getEngine();

    List<PmEngine> getActiveEngines();

    /**
     * This moves a resource to another engine, typically one taken from getActiveEngines().
     */
    void reallocateResource(PmResource resource, PmEngine engine);
}
