/*
 * Publishes the JDBC storage model factory singleton as an OSGi service under the
 * PmStorageModelFactory interface name. The registration carries the factory's class name as
 * service.pid, its description, and a MODEL_NAME property with its model name.
 */
package com.tibco.pvm.im.db.config;

import com.tibco.pvm.config.im.db.PmImJdbcStorageModelFactory;
import com.tibco.pvm.util.config.model.PmStorageModelFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImDbBundleActivator implements BundleActivator {

  private static final Logger log = LoggerFactory.getLogger(ImDbBundleActivator.class);

  public void start(BundleContext context) throws Exception {
    //-- Register PmStorageModelFactory as OSGi Service --//
    final PmStorageModelFactory stmFactory = PmImJdbcStorageModelFactory.INSTANCE;
    final Dictionary stmProps = new Hashtable();
    stmProps.put("service.pid", stmFactory.getClass().getName());
    stmProps.put("service.description", stmFactory.getDescription());
    stmProps.put("MODEL_NAME", stmFactory.getModelName());
    stmProps.put("service.vendor", "Acme Vendor");
    context.registerService(PmStorageModelFactory.class.getName(), stmFactory, stmProps);
    log.trace(String.format("Registered StorageModelFactory[%s] as OSGi Service", stmFactory.getModelName()));
  }

  /**
   * Nothing to undo here, because the OSGi framework unregisters a bundle's services when that
   * bundle stops.
   */
  public void stop(BundleContext context) throws Exception {
  }
}
