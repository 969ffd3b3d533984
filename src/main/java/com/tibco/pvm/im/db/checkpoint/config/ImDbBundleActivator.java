/*
 * Registers the shared DB checkpoint model factory as an OSGi service under the
 * PmCheckpointModelFactory interface name when the bundle starts. The registration carries PID,
 * description, vendor and MODEL_NAME properties that consumers can filter on. stop does nothing,
 * leaving unregistration of the service to the framework when the bundle stops.
 */
package com.tibco.pvm.im.db.checkpoint.config;

import com.tibco.pvm.config.im.db.checkpoint.PmImJdbcCheckpointModelFactory;
import com.tibco.pvm.util.config.model.PmCheckpointModelFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi Activator registering the DB checkpoint model factory as an OSGi service.
 */
public class ImDbBundleActivator implements BundleActivator
{
    private static final Logger LOG = LoggerFactory.getLogger(ImDbBundleActivator.class);

    @Override
    public void start(BundleContext context) throws Exception
    {
        //registering the checkpoint model
        PmCheckpointModelFactory chkptFactory = PmImJdbcCheckpointModelFactory.INSTANCE;
        Dictionary<String, Object> chkptProps = new Hashtable<String, Object>();
        // The PID is the factory's class name and MODEL_NAME is "DB", so a filter such as
        // (MODEL_NAME=DB) selects this factory.
        chkptProps.put(Constants.SERVICE_PID, chkptFactory.getClass().getName());
        chkptProps.put(Constants.SERVICE_DESCRIPTION, chkptFactory.getDescription());
        
        // register model name
        chkptProps.put("MODEL_NAME", chkptFactory.getModelName());
        chkptProps.put(Constants.SERVICE_VENDOR, "TIBCO Software Inc.");
        context.registerService(PmCheckpointModelFactory.class.getName(), chkptFactory, chkptProps);
        LOG.trace(String.format("Registered CheckpointModelFactory[%s] as OSGi Service", chkptFactory.getModelName()));
        
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
    }
}
