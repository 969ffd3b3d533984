/*
 * Builds the PVM system on Spring: each model in the inherited system descriptor may carry an
 * IpmSpringConfig that contributes singleton objects and Spring XML file names. The constructor
 * resolves the storage, checkpoint and paging configs once, then starts initialization with a root
 * bean manager that calls back here for the file list and logger. Runtime and data model configs
 * are resolved again on each call.
 */
package com.tibco.pvm.infra.system.spring;

import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.infra.system.main.IpmSystemAbstract;
import com.tibco.pvm.infra.util.cfg.IpmSpringConfig;
import com.tibco.pvm.system.PvmSystemDescriptor;
import com.tibco.pvm.system.util.PmConfigModel;
import com.tibco.pvm.system.util.PmDataModel;
import com.tibco.pvm.system.util.PmRuntimeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * PVM System using Spring for configuration
 *
 */
public class IpmPvmSystemSpring extends IpmSystemAbstract implements IpmSpringBeanManager.SpringConfigProvider {

    /**
     * Each holds either the model's IpmSpringConfig or the shared empty config, never null, so the
     * methods below use them without checks.
     */
    private final IpmSpringConfig storageConfig;
    private final IpmSpringConfig checkpointConfig;
    private final IpmSpringConfig pagingConfig;

    public IpmPvmSystemSpring(Map<String, Logger> logs, PvmSystemDescriptor descriptor) {
        super(logs, descriptor);
        this.storageConfig = resolveConfig(this.m_sysDescriptor.getStorageModel(), "StorageModel");
        this.checkpointConfig = resolveConfig(this.m_sysDescriptor.getCheckpointModel(), "CheckpointModel");
        this.pagingConfig = resolveConfig(this.m_sysDescriptor.getPagingModel(), "PagingModel");
        // A null parent makes the bean manager build a root context; the three fields are already
        // assigned, so a callback into getSingletons or getConfigFiles during initialization finds
        // them set.
        super.initializeSystem(new IpmSpringBeanManager(null, this));
    }

    public Logger getLogger() {
        return m_logger;
    }

    @Override
    protected Map<String, Object> getSingletons() {

        Map<String, Object> singletons = super.getSingletons();

        // Later puts win on duplicate names: storage, then checkpoint, paging and each runtime
        // model can overwrite an earlier entry or one from the superclass. Data model configs add
        // no singletons.
        singletons.putAll(this.storageConfig.getSingletons());
        singletons.putAll(this.checkpointConfig.getSingletons());
        singletons.putAll(this.pagingConfig.getSingletons());

        for (PmRuntimeModel runtimeModel : this.m_sysDescriptor.getRuntimeModels()) {
            IpmSpringConfig rtConfig = resolveConfig(runtimeModel, "RuntimeModel");
            singletons.putAll(rtConfig.getSingletons());
        }

        return singletons;
    }

    @Override
    public String[] getConfigFiles() {

        List<String> configFiles = new ArrayList<String>();
        // Each config chooses its file list from this flag, so a DISTRIBUTED group can load
        // different XML.
        boolean isDistributed = (this.m_sysDescriptor.getGroupType() == PmGroup.Type.DISTRIBUTED);

        configFiles.addAll(this.storageConfig.getSpringFiles(isDistributed));
        configFiles.addAll(this.checkpointConfig.getSpringFiles(isDistributed));
        configFiles.addAll(this.pagingConfig.getSpringFiles(isDistributed));

        for (PmRuntimeModel runtimeModel : this.m_sysDescriptor.getRuntimeModels()) {
            IpmSpringConfig springConfig = resolveConfig(runtimeModel, "RuntimeModel");
            configFiles.addAll(springConfig.getSpringFiles(isDistributed));
        }

        for (PmDataModel dataModel : this.m_sysDescriptor.getDataModels()) {
            IpmSpringConfig springConfig = resolveConfig(dataModel, "DataModel");
            configFiles.addAll(springConfig.getSpringFiles(isDistributed));
        }

        // The order is storage, checkpoint, paging, runtime models, then data models, which is the
        // order the files are read into Spring.
        return configFiles.toArray(new String[configFiles.size()]);
    }

    private static IpmSpringConfig resolveConfig(PmConfigModel configModel, String objType) {

        // Example: a model whose configuration object is a String fails with an
        // IllegalStateException reading RuntimeModel[name] has an unsupported configuration: class
        // java.lang.String.
        if (configModel == null) {
            return emptyConfig;
        }

        Object configObject = configModel.getConfiguration();

        if (configObject == null) {
            return emptyConfig;
        }

        if (!(configObject instanceof IpmSpringConfig) ) {
            throw new IllegalStateException(String.format("%s[%s] has an unsupported configuration: %s",
                    objType, configModel.getName(), configObject.getClass()));
        }

        return (IpmSpringConfig) configObject;
    }

    private static final IpmSpringConfig emptyConfig = new EmptySpringConfig();

    private static class EmptySpringConfig implements IpmSpringConfig {

        @Override
        public Map<String, Object> getSingletons() {
            return Collections.emptyMap();
        }

        @Override
        public List<String> getSpringFiles(boolean distributed) {
            return Collections.emptyList();
        }
    }
}
