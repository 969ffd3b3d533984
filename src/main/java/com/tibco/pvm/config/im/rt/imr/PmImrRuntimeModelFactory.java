/*
 * Provides the in-memory runtime model through a stateless shared factory. The factory reports its
 * name, description, factory type and IN_MEMORY execution mode. Each newRuntimeModel call builds a
 * new PmRuntimeModel with its own Spring configuration object, which lists three fixed XML
 * resource paths and declares no singleton beans.
 */
package com.tibco.pvm.config.im.rt.imr;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.infra.util.cfg.IpmSpringConfig;
import com.tibco.pvm.system.util.PmRuntimeModel;
import com.tibco.pvm.util.config.model.PmModelFactory;
import com.tibco.pvm.util.config.model.PmRuntimeModelFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PmImrRuntimeModelFactory
    implements PmRuntimeModelFactory
{
    /**
     * One shared object is enough because the factory keeps no state; the OSGi activator registers
     * this instance.
     */
    public static final PmRuntimeModelFactory INSTANCE = new PmImrRuntimeModelFactory();

    public static final String MODEL_NAME = "INMEM";

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getDescription() {
        return "InMemory RuntimeModel Factory";
    }

    public PmModelFactory.Type getFactoryType() {
        return PmModelFactory.Type.RuntimeModelFactory;
    }

    public PmExecMode getModelExecMode() {
        return PmExecMode.IN_MEMORY;
    }

    public PmRuntimeModel newRuntimeModel() {
        return new PmRuntimeModel(PmExecMode.IN_MEMORY,
                                  MODEL_NAME,
                                  "Basic InMemory RuntimeModel",
                                  new ImrmSpringConfig());
    }

    private static class ImrmSpringConfig
        implements IpmSpringConfig
    {
        private final List<String> springFiles;

        ImrmSpringConfig() {
            List<String> configFiles = new ArrayList<String>();
            Collections.addAll(configFiles, SPRING_CONFIG_FILES);
            // The read-only list is built once per configuration object and returned to every
            // getSpringFiles caller, so no caller can change it.
            springFiles = Collections.unmodifiableList(configFiles);
        }

        public Map<String, Object> getSingletons() {
            return Collections.<String, Object>emptyMap();
        }

        /**
         * The distributed flag does not change the result; both cases return the same list.
         */
        public List<String> getSpringFiles(
            boolean distributed)
        {
            return springFiles;
        }
    }

    /**
     * The returned list keeps these paths in the order given here.
     */
    private static final String[] SPRING_CONFIG_FILES =
    {
        "com/tibco/pvm/im/shared/config/acfg-ims.ssc.xml",
        "com/tibco/pvm/im/rt/imr/config/acfg-imr-sys.ssc.xml",
        "com/tibco/pvm/im/rt/imr/config/acfg-imr-runner.ssc.xml"
    };
}
