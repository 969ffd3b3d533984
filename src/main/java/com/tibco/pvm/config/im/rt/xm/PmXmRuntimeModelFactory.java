/*
 * Supplies the in-memory runtime model registered under the name "INMEM_XT" through the shared
 * INSTANCE. The getters report the model's name, description, factory type and execution mode, and
 * newRuntimeModel builds a PmRuntimeModel that carries a nested Spring configuration. That
 * configuration lists two fixed Spring XML resources, offers no singletons and ignores the
 * distributed-mode flag.
 */
package com.tibco.pvm.config.im.rt.xm;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.infra.util.cfg.IpmSpringConfig;
import com.tibco.pvm.system.util.PmRuntimeModel;
import com.tibco.pvm.util.config.model.PmModelFactory;
import com.tibco.pvm.util.config.model.PmRuntimeModelFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PmXmRuntimeModelFactory implements PmRuntimeModelFactory {
    public static final PmRuntimeModelFactory INSTANCE = new PmXmRuntimeModelFactory();
    public static final String MODEL_NAME = "INMEM_XT";

    private static final String [] SPRING_FILES = {"com/tibco/pvm/im/shared/config/acfg-ims.ssc.xml", "com/tibco/pvm/im/rt/xm/config/acfg-imx-sys.ssc.xml"};

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getDescription() {
        return "InMemory XM RuntimeModel Factory";
    }

    public PmModelFactory.Type getFactoryType() {
        return PmModelFactory.Type.RuntimeModelFactory;
    }

    public PmExecMode getModelExecMode() {
        return PmExecMode.IN_MEMORY;
    }

    public PmRuntimeModel newRuntimeModel() {
        return new PmRuntimeModel(PmExecMode.IN_MEMORY, MODEL_NAME, "Optimized InMemory RuntimeModel - Does not support unstructured loops", new XmSpringConfig());
    }

    private static class XmSpringConfig implements IpmSpringConfig {
        private final List<String> springFiles;

        /**
         * Each newRuntimeModel call creates its own config, but every one copies the same static
         * resource array.
         */
        XmSpringConfig() {
            List <String> configFiles = new ArrayList <> ();
            java.util.Collections.addAll(configFiles, SPRING_FILES);
            // Wrapping the copy as unmodifiable stops callers from adding to or removing from the
            // returned file list.
            springFiles = java.util.Collections.unmodifiableList(configFiles);
        }

        public Map<String, Object> getSingletons() {
            return java.util.Collections.emptyMap();
        }

        /**
         * The flag is ignored, so distributed and local callers get the same two resources.
         */
        public List<String> getSpringFiles(boolean distributedMode) {
            return springFiles;
        }
    }
}
