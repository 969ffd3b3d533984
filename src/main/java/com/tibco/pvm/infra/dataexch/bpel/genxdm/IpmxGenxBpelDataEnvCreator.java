/*
 * Builds BPEL-capable GenXDM data environments for a module, handing each one the system settings
 * given at construction. Bridge types are taken from the generic GenXDM creator, so these
 * environments accept the same message types.
 */
package com.tibco.pvm.infra.dataexch.bpel.genxdm;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.bpel.PmxBpelDataEnv;
import com.tibco.pvm.dataexch.xml.PmxDataEnvCreator;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.util.PmxSchemaResolver;
import com.tibco.pvm.infra.dataexch.xml.genxdm.IpmxGenxDataEnvCreator;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;

import java.util.Collection;

/**
 * This class allows creation of specific data env.
 */
public class IpmxGenxBpelDataEnvCreator implements PmxDataEnvCreator {

    /**
     * The same settings object is passed to every environment this creator makes.
     */
    private final IpmSystemSettings settings;

    public IpmxGenxBpelDataEnvCreator(IpmSystemSettings settings) {
        this.settings = settings;
    }

    @Override
    public PmxBpelDataEnv newDataEnv(
            final PmContext context, final PmModule module, final PmxSchemaResolver resolver,
            final Object schemaCache, final boolean isPersistent)
    {
        // newProcessingContexts is called on every request, so each environment receives the map
        // returned by its own call rather than one kept by this creator.
        return new IpmxGenxBpelDataEnvImpl(context, module, IpmxGenxDataEnvCreator.newProcessingContexts(), settings, resolver, schemaCache, isPersistent);
    }

    public Collection<PmxDataMessageTypes> getSupportedBridgeTypes() {
        // This returns the generic creator's collection directly, so any change there also changes
        // what this creator reports.
        return IpmxGenxDataEnvCreator.supportedBridges;
    }

}
