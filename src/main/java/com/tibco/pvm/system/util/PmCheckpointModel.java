package com.tibco.pvm.system.util;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.util.Set;

/**
 * A {@code ConfigModel} for checkpoint save settings.
 */
public class PmCheckpointModel extends PmConfigModel {

    /*
     * An RtModel is supported iff its ExecMode is present in  
     * supportedModes.
     */
    private final Set<PmExecMode> supportedModes;
    private final Set<PmGroup.Type> supportedGroupTypes;
    
    /**
     * Creates a <code>CheckpointModel</code>.
     * 
     * @param name 
     *            The name of this model
     * @param description 
     *            A description, or an empty string.
     * @param supportedModes 
     *            The set of exec modes for which this model may be used to 
     *            configure a checkpoint provider.  Must not be null.
     * @param supportedGroupTypes
     *            The set of group types for which this model may be used to 
     *            configure a checkpoint provider.  Must not be null.
     * @param configuration 
     *            The configuration information to be provided to the checkpoint 
     *            provider
     * @param initializer 
     *            If non-null, will be invoked to initialize configuration 
     *            information 
     *            for a particular group type (if necessary) when first needed
     */
    public PmCheckpointModel(String name, String description, 
    		                             Set<PmExecMode> supportedModes,
    		                             Set<PmGroup.Type> supportedGroupTypes, 
                                         Object configuration, 
                                         PmModelInitializer initializer) {
        // The superclass checks name and description first, so a bad name is reported before a
        // null supportedModes or configuration.
        super(name, description, configuration, initializer);
        PmJavaUtil.nonNullParam(supportedModes, "supportedModes");
        PmJavaUtil.nonNullParam(supportedGroupTypes, "supportedGroupTypes");
        // Unlike the base class, which accepts a null configuration, a checkpoint model always
        // carries one.
        PmJavaUtil.nonNullParam(configuration, "configuration");
        // The sets are stored as given, not copied, so later changes by the caller change what
        // this model supports.
        this.supportedModes = supportedModes;
        this.supportedGroupTypes = supportedGroupTypes;
    }

    /**
     * Returns {@code true} iff the given runtime model supports this checkpoint
     * model.
     * 
     * @param model
     *            A runtime model
     * @return {@code true} iff the given runtime model supports this checkpoint
     *         model.
     */
    public boolean supportsRtModel(PmRuntimeModel model) {
        // Only the exec mode is consulted; the runtime model's name and configuration play no
        // part. A null model throws NullPointerException here.
        return supportedModes.contains(model.getExecMode());
    }

    
    /**
     * Returns {@code true} iff the given group type supports this checkpoint
     * model.
     * 
     * @param groupType a group type
     * @return {@code true} iff the given group type supports this checkpoint
     *         model.
     */
    public boolean supportsGroupType(PmGroup.Type groupType) {
        // A null groupType is passed to the set as is; the answer then depends on the set
        // implementation.
        return supportedGroupTypes.contains(groupType);
    }
    
    @Override
    public String toString() {
        return String.format("CheckpointModel[%s]", getName());
    }
}
