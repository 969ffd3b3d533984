package com.tibco.pvm.system.util;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.util.support.PmJavaUtil;

/**
 * A {@code ConfigModel} for runtime models.  A runtime model corresponds to
 * the execution mode model (i.e, one of the defined {@code ExecMode}s).
 * 
 */
public class PmRuntimeModel extends PmConfigModel {

    // Cannot be null
    private final PmExecMode execMode;
    
    /**
     * Creates a <code>RuntimeModel</code>
     * 
     * @param execMode the execution mode associated with this configuration model
     * @param name the name
     * @param description the description
     * @param configuration configuration information; since it may be 
     *        serialized and stored as part of model definitions, 
     *        <em>it should be serializable</em>
     */
    public PmRuntimeModel(PmExecMode execMode, String name, String description, 
                                 Object configuration) {
        super(name, description, configuration, null);
        // execMode is required because checkpoint, paging and storage models decide support from
        // it.
        PmJavaUtil.nonNullParam(execMode, "execMode");
        // Configuration is required for runtime models, though the base class would accept null.
        PmJavaUtil.nonNullParam(configuration, "configuration");
        this.execMode = execMode;
    }
    
    /**
     * Returns the execution mode (type) of this runtime model.
     * 
     * @return the execution mode (type) of this runtime model.
     */
    public PmExecMode getExecMode() {
        return execMode;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Example: a mode printed as IN_MEMORY and name "mem" give RuntimeModel[IN_MEMORY: 'mem'].
        sb.append("RuntimeModel[").append(execMode).append(": '")
          .append(getName()).append("']"); 
        return sb.toString();
    }
}
