/*
 * On bundle start, publishes the single GenXDM data model factory instance as an OSGi service,
 * tagged with pid, description, MODEL_NAME and vendor properties; stop does nothing.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.config;

import com.tibco.pvm.config.dx.xml.genxdm.PmGenxDataModelFactory;
import com.tibco.pvm.util.config.model.PmDataModelFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpmxGenxBundleActivator implements BundleActivator
{
  private static final Logger logger = LoggerFactory.getLogger(IpmxGenxBundleActivator.class);

  public void start(BundleContext ctx) throws Exception
  {
    PmDataModelFactory factory = PmGenxDataModelFactory.INSTANCE;
    
    Dictionary rtmProps = new Hashtable();
    rtmProps.put("service.pid", factory.getClass().getName());
    rtmProps.put("service.description", factory.getDescription());
    rtmProps.put("MODEL_NAME", factory.getModelName());
    rtmProps.put("service.vendor", "Example Vendor");
    
    // Registering under the interface name lets consumers look the factory up as a
    // PmDataModelFactory rather than by its concrete class.
    ctx.registerService(PmDataModelFactory.class.getName(), 
                        factory, 
                        rtmProps);

    logger.trace(String.format("Registered DataModelFactory[%s] as OSGi Service", 
                               factory.getModelName()));
  }
  
  /**
   * Nothing is unregistered here; the OSGi framework removes a bundle's registered services when
   * the bundle stops.
   */
  public void stop(BundleContext ctx) throws Exception
  {
  }
}
