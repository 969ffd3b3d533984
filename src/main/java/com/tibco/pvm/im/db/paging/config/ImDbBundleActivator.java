/*
 * Publishes the single shared JDBC paging model factory as an OSGi service when the bundle starts,
 * with properties taken from the factory itself.
 */
package com.tibco.pvm.im.db.paging.config;

import com.tibco.pvm.config.im.db.paging.PmImJdbcPagingModelFactory;
import com.tibco.pvm.util.config.model.PmPagingModelFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImDbBundleActivator implements BundleActivator {

    private static final Logger logger = LoggerFactory.getLogger(ImDbBundleActivator.class);
    
    public void start(final BundleContext context) throws Exception {
        PmPagingModelFactory pmFactory = PmImJdbcPagingModelFactory.INSTANCE;
        Dictionary stmProps = new Hashtable();
        // The PID is the factory's runtime class name, not the interface name used for
        // registration below.
        stmProps.put(Constants.SERVICE_PID, pmFactory.getClass().getName());
        stmProps.put(Constants.SERVICE_DESCRIPTION, pmFactory.getDescription());
        // A custom key, so consumers can pick this factory by model name in a service filter.
        stmProps.put("MODEL_NAME", pmFactory.getModelName());
        stmProps.put(Constants.SERVICE_VENDOR, "Acme Corp");
        context.registerService(PmPagingModelFactory.class.getName(), pmFactory, stmProps);
        
        logger.trace(String.format("Registered PagingModelFactory[%s] as OSGi Service", pmFactory.getModelName()));
    }

    /**
     * Nothing to release, since the OSGi framework unregisters this bundle's services when it
     * stops.
     */
    public void stop(final BundleContext context) throws Exception {
        //Nothing... 
    }
    

}
