/*
 * Supplies the data-model factory published under the name BPEL_GENXDM, whose models are of type
 * BPEL_XML and carry a Spring configuration listing exactly one context file. The shared INSTANCE
 * is the object the bundle activator registers. Each newDataModel call builds a new model with its
 * own N2SpringConfig, and that config copies springFileNames into a read-only list.
 */
package com.tibco.pvm.config.dx.bpel.genxdm;

import com.tibco.pvm.infra.util.cfg.IpmSpringConfig;
import com.tibco.pvm.system.util.PmDataModel;
import com.tibco.pvm.util.config.model.PmDataModelFactory;
import com.tibco.pvm.util.config.model.PmModelFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PmGenxBpelDataModelFactory implements PmDataModelFactory {

    /**
     * Static fields initialise in textual order, so springFileNames is still null while INSTANCE
     * is built; this works only because the constructor reads nothing from it.
     */
    public static final PmDataModelFactory INSTANCE = new PmGenxBpelDataModelFactory();

    public static final String MODEL_NAME = "BPEL_GENXDM";

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getDescription() {
        return "Bpel GenXdm DataModel Factory";
    }

    public PmModelFactory.Type getFactoryType() {
        return PmModelFactory.Type.DataModelFactory;
    }

    public PmDataModel.Type getModelType() {
        return PmDataModel.Type.BPEL_XML;
    }

    public PmDataModel newDataModel() {
        // Each call returns a new PmDataModel with a new config object, and nothing is cached
        // between calls.
        return new PmDataModel(getModelType(), MODEL_NAME, "BPEL GenXdm DataModel", new N2SpringConfig());
    }

    /**
     * The file list is fixed when the object is built, and both accessors return constant results.
     */
    private static class N2SpringConfig implements IpmSpringConfig {

        private final List<String> springFiles;

        N2SpringConfig() {
            List<String> configFiles = new ArrayList<String>();
            Collections.addAll(configFiles, springFileNames);
            // Wrapping the list as unmodifiable stops callers of getSpringFiles from changing the
            // list that later calls return.
            this.springFiles = Collections.unmodifiableList(configFiles);
        }

        public Map<String, Object> getSingletons() {
            return Collections.emptyMap();
        }

        /**
         * The distributed flag is ignored, so the same single-file list is returned for true and
         * for false.
         */
        public List<String> getSpringFiles(boolean distributed) {
            return springFiles;
        }

    }

    final static String[] springFileNames = {
        "com/tibco/pvm/infra/dataexch/bpel/genxdm/config/acfg-bpel-genxdm.ssc.xml",
    };

}
