package com.tibco.pvm.im.config;

import com.tibco.pvm.config.im.PmImStorageModelFactory;
import com.tibco.pvm.util.config.model.PmStorageModelFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the storage model factory as an OSGi service to be used by PVM.
 */
public class ImCoreBundleActivator implements BundleActivator {
   private final static Logger LOGGER = LoggerFactory.getLogger(ImCoreBundleActivator.class);
   @Override
   public void start(BundleContext context) throws Exception {
      //TODO: can be get this value from the bundle or similar, so it is not hardcoded?
      PmStorageModelFactory stmFactory = PmImStorageModelFactory.INSTANCE;
      // The PID is the factory class name, so registering the same factory class twice gives two
      // services with one PID.
      Dictionary stmProps = new Hashtable();
      stmProps.put(Constants.SERVICE_PID, stmFactory.getClass().getName());
      stmProps.put(Constants.SERVICE_DESCRIPTION, stmFactory.getDescription());
      // "MODEL_NAME" is a custom property that lets consumers filter for a model without loading
      // the factory.
      stmProps.put("MODEL_NAME", stmFactory.getModelName());
      stmProps.put(Constants.SERVICE_VENDOR, "Example Vendor Co.");
      // Registered under the interface name, so lookups must ask for PmStorageModelFactory, not
      // the concrete class.
      context.registerService(PmStorageModelFactory.class.getName(), stmFactory, stmProps);
      LOGGER.trace(String.format("Registered StorageModelFactory[%s] as OSGi Service", stmFactory.getModelName()));

   }

   @Override
   public void stop(BundleContext context) throws Exception {


   }
}
