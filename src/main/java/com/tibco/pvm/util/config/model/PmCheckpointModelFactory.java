/*
 * Factory contract for checkpoint models, built from Properties or from a reference object plus
 * variable options.
 */
package com.tibco.pvm.util.config.model;

import com.tibco.pvm.system.util.PmCheckpointModel;

import java.util.Properties;

public interface PmCheckpointModelFactory extends PmModelFactory
{
	PmCheckpointModel newCheckpointModel(Properties properties);

    PmCheckpointModel newCheckpointModel(Object well_known_mref, Object... options);
}
