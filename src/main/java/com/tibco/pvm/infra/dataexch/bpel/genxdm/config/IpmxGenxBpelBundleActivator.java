/*
 * Registers the single BPEL GenXDM data-model factory as an OSGi PmDataModelFactory service when
 * the bundle starts. Service properties let consumers look the factory up by PID, description or
 * model name. Stop does nothing, because the OSGi framework unregisters a stopped bundle's
 * services itself.
 */
package com.tibco.pvm.infra.dataexch.bpel.genxdm.config;

import com.tibco.pvm.config.dx.bpel.genxdm.PmGenxBpelDataModelFactory;
import com.tibco.pvm.util.config.model.PmDataModelFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpmxGenxBpelBundleActivator implements BundleActivator {
    private static final Logger logger = LoggerFactory.getLogger(IpmxGenxBpelBundleActivator.class);

    public IpmxGenxBpelBundleActivator() {}

    public void start(BundleContext context) throws Exception {

        /* Register DataModelFactories as OSGi Services */

        PmDataModelFactory dtmFactory = PmGenxBpelDataModelFactory.INSTANCE;
        // A raw Hashtable is used because registerService takes a Dictionary of properties.
        Dictionary rtmProps = new Hashtable();
        // The PID is the factory's class name, so it stays the same across restarts.
        rtmProps.put(Constants.SERVICE_PID, dtmFactory.getClass().getName());
        rtmProps.put(Constants.SERVICE_DESCRIPTION, dtmFactory.getDescription());
        // Consumers can filter on this key, for example with the filter (MODEL_NAME=BPEL_GENXDM).
        rtmProps.put("MODEL_NAME", dtmFactory.getModelName());
        rtmProps.put(Constants.SERVICE_VENDOR, "Example Vendor");
        context.registerService(PmDataModelFactory.class.getName(), dtmFactory, rtmProps);

        logger.trace(String.format("Registered DataModelFactory[%s] as OSGi Service", dtmFactory.getModelName()));

    }

    /**
     * No cleanup is needed here, since the framework withdraws the registration when the bundle
     * stops.
     */
    public void stop(BundleContext context) throws Exception {
    }

}
