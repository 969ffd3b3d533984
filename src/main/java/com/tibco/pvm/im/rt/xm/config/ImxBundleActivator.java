/*
 * Publishes the single runtime model factory instance to the OSGi service registry when the bundle
 * starts. It registers under the PmRuntimeModelFactory interface name, with properties taken from
 * the factory itself so that consumers can select it by model name.
 */
package com.tibco.pvm.im.rt.xm.config;

import com.tibco.pvm.config.im.rt.xm.PmXmRuntimeModelFactory;
import com.tibco.pvm.util.config.model.PmRuntimeModelFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the runtime model factory as an OSGi service.
 */
public class ImxBundleActivator implements BundleActivator
{
  private static final Logger logger = LoggerFactory.getLogger(ImxBundleActivator.class);

  @Override
  public void start(BundleContext context) throws Exception
  {
    PmRuntimeModelFactory rtmFactory = PmXmRuntimeModelFactory.INSTANCE;
    // A Hashtable is used because registerService takes a Dictionary. The pid is the factory's
    // class name, and MODEL_NAME carries its model name so service lookups can filter on it.
    Dictionary<String, String> rtmProps = new Hashtable<String, String>();
    rtmProps.put("service.pid", rtmFactory.getClass().getName());
    rtmProps.put("service.description", rtmFactory.getDescription());
    rtmProps.put("MODEL_NAME", rtmFactory.getModelName());
    rtmProps.put("service.vendor", "Example Vendor");

    context.registerService(PmRuntimeModelFactory.class.getName(),
        rtmFactory, rtmProps);
    logger.trace(String.format("Registered RuntimeModelFactory[%s] as OSGi Service",
        rtmFactory.getModelName()));
  }

  /**
   * There is nothing to undo here, because the framework unregisters services registered through
   * this context when the bundle stops.
   */
  @Override
  public void stop(BundleContext context) throws Exception
  {
  }
}
