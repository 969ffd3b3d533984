/*
 * Factory that PmxDataEnvManager looks up as a bean to build data environments and to report the
 * supported bridge message types.
 */
package com.tibco.pvm.dataexch.xml;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.util.PmxSchemaResolver;

import java.util.Collection;

/**
 * Creates PVM XML Data Exchange data environments.
 */
public interface PmxDataEnvCreator {
	/**
	 * For the shared system environment the manager passes a null module, resolver and cache, with
	 * disableXSD false.
	 */
	public PmxDataEnv newDataEnv(final PmContext context, 
		final PmModule module, final PmxSchemaResolver schemaResolver, final Object cache,
		boolean disableXSD);

	public Collection<PmxDataMessageTypes> getSupportedBridgeTypes();
}
