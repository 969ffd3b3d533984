/*
 * Supplies the in-memory storage model: one shared factory reports its name, description, factory
 * type and model type, and each newStorageModel overload builds a new PmStorageModel of type
 * IN_MEMORY at version 1.0.0. Each model carries a nested Spring configuration whose file list
 * comes from the static CONFIG_FILES array and which has no preset singletons.
 */
package com.tibco.pvm.config.im;

import com.tibco.pvm.infra.util.cfg.IpmSpringConfig;
import com.tibco.pvm.system.util.PmStorageModel;
import com.tibco.pvm.util.OSGIVersion;
import com.tibco.pvm.util.config.model.PmModelFactory;
import com.tibco.pvm.util.config.model.PmStorageModelFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PmImStorageModelFactory implements	PmStorageModelFactory
{
    public static final PmStorageModelFactory INSTANCE = new PmImStorageModelFactory() ;

    public static final String MODEL_NAME = "INMEM";
    
    private static final OSGIVersion MODEL_VERSION = OSGIVersion.toOSGIVersion ("1.0.0");
    /**
     * OSGi range notation: the square bracket includes 1.0.0 and the parenthesis excludes 2.0.0.
     */
    private static final String VERSION_RANGE = "[1.0.0,2.0.0)";

    public String getModelName()
    {
        return (MODEL_NAME);
    }

    public String getDescription()
    { 
        return "InMemory StorageModel Factory";
    }

    public PmModelFactory.Type getFactoryType()
    {
        return PmModelFactory.Type.StorageModelFactory;
    }

    public PmStorageModel.Type getModelType()
    {
        return (PmStorageModel.Type.IN_MEMORY);
    }

    @Override
    public PmStorageModel newStorageModel ()
    {
        return (new PmStorageModel (PmStorageModel.Type.IN_MEMORY, MODEL_NAME, "InMemory StorageModel", false, new ImSpringConfig (), null, VERSION_RANGE, MODEL_VERSION, null));
    }

    @Override
    public PmStorageModel newStorageModel (Properties p)
    {   //ignore the properties
        // Any properties are ignored, so the result is the same as the no-argument form.
        return (newStorageModel ());
    }

    @Override
    public PmStorageModel newStorageModel (Object primaryRes, Object... supplementalRes)
    {
        // The primary and supplemental resources are ignored as well.
        return (newStorageModel ());
    }

    private static class ImSpringConfig implements IpmSpringConfig
    {
        private final List<String> springFiles;

        ImSpringConfig ()
        {
            // The array is copied into a list and wrapped read-only, so callers of getSpringFiles
            // cannot change the list that every call returns.
            List<String> list = new ArrayList<String> ();
            Collections.addAll (list, CONFIG_FILES);
            this.springFiles = Collections.unmodifiableList (list);
        }

        public Map<String, Object> getSingletons ()
        {
            return (Collections.emptyMap ());
        }

        public List<String> getSpringFiles (boolean distrib)
        {
            // The distrib flag has no effect; the same list is returned either way.
            return (this.springFiles);
        }
    }

    /**
     * Static fields are set in source order, so INSTANCE exists before this array does; that works
     * because the array is first read when a model builds its ImSpringConfig, not when the factory
     * is constructed.
     */
    private static final String CONFIG_FILES[] =
    {
        "com/tibco/pvm/infra/config/core/acfg-core.ssc.xml",
        "com/tibco/pvm/infra/config/core/acfg-core-singleton-im.ssc.xml",
        "com/tibco/pvm/im/config/acfg-imc.ssc.xml",
        "com/tibco/pvm/im/config/acfg-imc-sys.ssc.xml",
        "com/tibco/pvm/bpel/im/msg/config/acfg-bpel-inmem-msg.ssc.xml",
    };
}
