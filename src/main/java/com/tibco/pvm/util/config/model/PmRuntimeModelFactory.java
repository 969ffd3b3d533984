/*
 * Factory contract for runtime models, also reporting the execution mode they use.
 */
package com.tibco.pvm.util.config.model;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.system.util.PmRuntimeModel;

public interface PmRuntimeModelFactory extends PmModelFactory
{
	PmRuntimeModel newRuntimeModel();

	PmExecMode getModelExecMode();
}
