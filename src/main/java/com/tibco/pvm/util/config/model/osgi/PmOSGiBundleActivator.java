package com.tibco.pvm.util.config.model.osgi;

import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of the project's bundle. The one bundle holds every model, and a bundle names one
 * activator, so this one starts each model's own activator in turn, which registers its factory
 * as an OSGi service, and stops them in reverse order.
 */
public class PmOSGiBundleActivator implements BundleActivator
{
    private final List<BundleActivator> activators = Arrays.<BundleActivator>asList(
        new com.tibco.pvm.im.config.ImCoreBundleActivator(),
        new com.tibco.pvm.im.db.config.ImDbBundleActivator(),
        new com.tibco.pvm.im.rt.imr.config.ImrBundleActivator(),
        new com.tibco.pvm.im.rt.xm.config.ImxBundleActivator(),
        new com.tibco.pvm.infra.dataexch.xml.genxdm.config.IpmxGenxBundleActivator(),
        new com.tibco.pvm.infra.dataexch.bpel.genxdm.config.IpmxGenxBpelBundleActivator(),
        new com.tibco.pvm.im.db.checkpoint.config.ImDbBundleActivator(),
        new com.tibco.pvm.im.db.paging.config.ImDbBundleActivator());

    @Override
    public void start(BundleContext context) throws Exception
    {
        for (BundleActivator activator : activators)
            activator.start(context);
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        for (int i = activators.size() - 1; i >= 0; i--)
            activators.get(i).stop(context);
    }
}
