package com.tibco.pvm.system.util;

import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.util.support.PmJavaUtil;

/**
 * Abstract base class for models used to configure components.  A config model
 * encapsulates the name of the model, a description, and, optionally some 
 * {@code Object}s containing configuration information used to configure 
 * that component.  In addition, a config model may be used to specify support 
 * for model combinations (ie, the support for different components for different 
 * runtime models).
 * 
 */
public abstract class PmConfigModel {
    
    private final String name;
    private final String description;
    private final Object configuration;
    private final PmModelInitializer initializer;
    private boolean initialized;
    
    /**
     * Creates a <code>ConfigModel</code>
     * 
     * @param name the name of this model
     * @param description a non-null description
     * @param configuration any object that contains configuration information; may
     *        be {@code null}.  
     * @param initializer an initializer
     */
    protected PmConfigModel(String name, String description, Object configuration, 
            PmModelInitializer initializer) {
        // The name must be non-empty because subclasses use it as identity in toString and, for
        // storage models, in equals and hashCode.
        PmJavaUtil.nonEmptyParam(name, "name");
        PmJavaUtil.nonNullParam(description, "description");
        this.name = name;
        this.description = description;
        // Configuration may be null at this level; subclasses that need one check it after this
        // constructor returns.
        this.configuration = configuration; //TODO: Serializable?
        this.initializer = initializer;
    }
    
    /**
     * Returns the name of this model.
     * @return the name of this model.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the description of this model.
     * @return the description of this model.
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Returns any {@code Object} that contains configuration information for
     * the component identified by this {@code ConfigModel}, or {@code null} 
     * if there is no such information (i.e., the default configuration should
     * be used).
     * 
     * @return any {@code Object} that contains configuration information for
     * the component identified by this {@code ConfigModel}, or {@code null} 
     * if there is no such information (i.e., the default configuration should
     * be used).
     */
    public Object getConfiguration() {
        return configuration;
    }
    
    /**
     * If this model has not yet been initialized, then any initialization 
     * function registered is invoked and then this model is marked as
     * initialized.
     * 
     * @param gType group type
     */
    public final void initialize(PmGroup.Type gType) {
        // TODO: synchronize
        if (initializer != null && !initialized) {
            // The flag is set only after the initializer returns, so if it throws, the next call
            // tries again. The gType of the first successful call is the only one ever passed;
            // later calls with other group types do nothing. Two threads can both run the
            // initializer, since nothing here is synchronized.
            initializer.initializeModel(gType);
            initialized = true;
        }
    }
    
}
