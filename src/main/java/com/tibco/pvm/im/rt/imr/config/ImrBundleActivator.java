/*
 * On bundle start, publishes the shared in-memory runtime model factory as an OSGi service under
 * the PmRuntimeModelFactory interface, then logs the registration at trace level. The service
 * properties are the factory's class name as PID, its description, its model name and a fixed
 * vendor string. Stop does nothing, so the framework removes the registration when the bundle
 * stops.
 */
package com.tibco.pvm.im.rt.imr.config;

import com.tibco.pvm.config.im.rt.imr.PmImrRuntimeModelFactory;
import com.tibco.pvm.util.config.model.PmRuntimeModelFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImrBundleActivator
    implements BundleActivator
{
    private static final Logger LOG = LoggerFactory.getLogger(ImrBundleActivator.class);

    @Override
    public void start(BundleContext context)
        throws Exception
    {
        PmRuntimeModelFactory rtmFactory = PmImrRuntimeModelFactory.INSTANCE;
        Dictionary<String, String> rtmProps = new Hashtable<>();
        rtmProps.put(Constants.SERVICE_PID, rtmFactory.getClass().getName());
        rtmProps.put(Constants.SERVICE_DESCRIPTION, rtmFactory.getDescription());
        // A custom property carrying INMEM, which a service filter can match.
        rtmProps.put("MODEL_NAME", rtmFactory.getModelName());
        rtmProps.put(Constants.SERVICE_VENDOR, "TIBCO Software Inc.");
        context.registerService(PmRuntimeModelFactory.class.getName(),
                                rtmFactory,
                                rtmProps);
        LOG.trace(String.format("Registered RuntimeModelFactory[%s] as OSGi Service",
                                rtmFactory.getModelName()));
    }

    @Override
    public void stop(BundleContext context)
        throws Exception
    {
        // nothing to do here yet
    }
}
