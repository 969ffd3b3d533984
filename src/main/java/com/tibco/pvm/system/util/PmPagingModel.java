package com.tibco.pvm.system.util;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.util.Set;

/**
 * A {@code ConfigModel} for paging. Paging models can support multiple
 * runtime model exec modes.
 */
public class PmPagingModel extends PmConfigModel {

    /**
     * Package-private and not final, unlike the other models' fields, so same-package code can
     * replace the set.
     */
    Set<PmExecMode> supportedModes;

    /**
     * Creates a <code>PagingModel</code>.
     * 
     * @param name 
     *            The name of this model.
     * @param description 
     *            A description, or an empty string.
     * @param supportedModes 
     *            The set of exec modes for which this model may be used to 
     *            configure a paging provider.
     * @param configuration 
     *            The configuration information to be provided to the provider.
     */
    public PmPagingModel(String name, String description, Set<PmExecMode> supportedModes,
            Object configuration) {
        // No initializer, so initialize() is a no-op for paging models.
        super(name, description, configuration, null);
        PmJavaUtil.nonNullParam(supportedModes, "supportedModes");
        PmJavaUtil.nonNullParam(configuration, "configuration");
        // The set is kept by reference; the caller's later edits change which modes are supported.
        this.supportedModes = supportedModes;
    }

    /**
     * Returns {@code true} if the given execution mode is supported by this
     * paging model.
     * 
     * @param model the runtime model to check
     * @return  {@code true} if the given execution mode is supported by this
     *          paging model.
     */
    public boolean supportsRtModel(PmRuntimeModel model) {
        // Matches by exec mode only; a null model throws NullPointerException.
        return supportedModes.contains(model.getExecMode());
    }
    
    @Override
    public String toString() {
        return String.format("PagingModel[%s]", getName());
    }
}
