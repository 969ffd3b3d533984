package com.tibco.pvm.system.util;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.util.OSGIVersion;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.support.PmCloseable;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A {@code ConfigModel} for storage models. Each storage model is
 * of a particular type and may contain other attributes. For lack of better
 * nomenclature, this class is used as both a description of the installed
 * Storage service (for debugging/info purposes) as well as a convenient way to
 * configure a provider.
 *
 */
public class PmStorageModel extends PmConfigModel {

    /**
     * Possible storage model types. An IN_MEMORY model is valid only for an
     * IN_MEMORY runtime model; PERSISTENT models are valid for any runtime
     * model.
     */
    public static enum Type { PERSISTENT, IN_MEMORY }

    //
    // Instance Fields
    //
    private final Type type;
    /**
     * dbType, schemaCompatibility and schemaVersion are not checked and may be null; toStringInfo
     * skips any that are.
     */
    private final PmDbType dbType;
    /**
     * When true, shutdown closes the configuration if it is PmCloseable; when false, its owner
     * closes it.
     */
    private final boolean manage;
    private final String schemaCompatibility;
    private final OSGIVersion schemaVersion;
    /**
     * Never null: a null argument becomes an empty list.
     */
    private final List<SchemaInfo> schemaHistory;
    
    /**
     * Creates a <code>StorageModel</code>.
     * 
     * @param type 
     *      The type of model
     * @param name 
     *      The name
     * @param description 
     *      The description
     * @param manage 
     *      {@code true} if the system needs to manage the resources used by 
     *      the provider for this model or {@code false} if they are managed 
     *      externally
     * @param configuration 
     *      The configuration object; since it may be serialized and stored as 
     *      part of model definitions, <em>it should be serializable</em>
     * @param dbType  
     *      The DbType or {@code null} if this is not a persistent storage 
     *      model
     * @param schemaCompatibility 
     *      The schema compatibility range
     * @param schemaVersion 
     *      The version of the schema used
     * @param schemaHistory
     *      List of prior storage schemas that have been used.  May be 
     *      {@code null}.
     */
    public PmStorageModel(Type type, String name, String description, 
    		                        boolean manage, Object configuration,  
                                    PmDbType dbType,
                                    String schemaCompatibility,
                                    OSGIVersion schemaVersion,
                                    List<SchemaInfo> schemaHistory) {
        super(name, description, configuration, null);
        PmJavaUtil.nonNullParam(type, "type");
        // Configuration is required even for IN_MEMORY models.
        PmJavaUtil.nonNullParam(configuration, "configuration");
        this.type = type;
        this.dbType = dbType;
        this.manage = manage;
        this.schemaCompatibility = schemaCompatibility;
        this.schemaVersion = schemaVersion;
        // The unmodifiable wrapper blocks changes made through getSchemaHistory, but it is a view,
        // so changes to the caller's list still show through.
        this.schemaHistory = 
            schemaHistory == null? Collections.<SchemaInfo>emptyList()
                                 : Collections.unmodifiableList(schemaHistory);
    }
    
    /**
     * Returns the type of this storage model.
     * 
     * @return the type of this storage model.
     */
    public Type getType() {
        return type;
    }

    /**
     * Returns the {@code DbType} of this storage model, or {@code null}
     * if it is not persistent
     * 
     * @return the {@code DbType} of this storage model, or {@code null}
     * if it is not persistent
     */
    public PmDbType getDbType() {
        return dbType;
    }

    /**
     * Returns the schema version.  Will be {@code null} if this model
     * is not persistent.
     * 
     * @return the schema version.  Will be {@code null} if this model
     * is not persistent.
     */
    public OSGIVersion getSchemaVersion() {
        return schemaVersion;
    }

    /**
     * Closes the configuration if its resources are managed by the system
     * and it is closeable.
     */
    public void shutdown() {
        // Resources managed outside the system are left open here even if closeable.
        if (manage) {
            Object cfg = getConfiguration();
            // Any configuration that is not PmCloseable is ignored. Calling shutdown twice calls
            // close twice; nothing here records that it was closed.
            if (cfg instanceof PmCloseable) {
                ((PmCloseable)cfg).close();
            }
        }
    }
    
    /**
     * Returns the schema compatibility.  Will be {@code null} if this 
     * model is not persistent.
     * 
     * @return the schema compatibility.  Will be {@code null} if this 
     * model is not persistent.
     */
    public String getSchemaCompatibility() {
        return schemaCompatibility;
    }
    
    /**
     * Returns the schema history.
     * 
     * @return the schema history.
     */
    public List<SchemaInfo> getSchemaHistory() {
        return schemaHistory;
    }
    
    public boolean supportsRtModel(PmRuntimeModel model) {        
        // PERSISTENT storage serves every runtime model. IN_MEMORY storage serves only an
        // IN_MEMORY exec mode. The default branch covers any type added to the enum later.
        switch(type) {
        case PERSISTENT:
            return true;
        case IN_MEMORY:
            // Identity comparison is sound because PmExecMode is compared as an enum constant.
            if (model.getExecMode() == PmExecMode.IN_MEMORY) {
                return true;
            }
            else {
                return false;
            }
        default:
            return false;
        }
    }

    
    @Override
    public int hashCode() {
        // Hash and equality depend on the name alone, so two storage models with the same name and
        // different types or configurations are equal and collide in sets and maps.
        return getName().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof PmStorageModel) {
            // Subclass instances with the same name count as equal too, since instanceof accepts
            // them.
            return getName().equals(((PmStorageModel)other).getName());
        }
        else {
            return false;
        }
    }
    
    @Override
    public String toString() {
        return String.format("StorageModel[%s]", getName());
    }

    /**
     * Information about the storage model (including schema version information).
     * 
     * @return A string with information about the storage model.
     */
    public String toStringInfo() {
        //
        // TODO: Be smarter, but this is more for debugging anyway
        //
        StringBuilder sb = new StringBuilder();
        // The leading blank lines set the block apart when it is appended to a log line.
        sb.append("\n\n");
        sb.append(String.format("StorageModel[%s]:\n\n", getName()));
        sb.append("    Description          = ").append(getDescription()).append('\n');
        sb.append("    Type                 = ").append(type).append('\n');
        if (dbType != null) {
            sb.append("    DbType               = ").append(dbType).append('\n');
        }
        
        if (schemaVersion != null) {
            sb.append("    Schema Version       = ").append(schemaVersion).append('\n');
        }
        if (schemaCompatibility != null) {
            sb.append("    Schema Compatibility = ").append(schemaCompatibility).append('\n');
        }
        sb.append('\n');
        return sb.toString();
    }

    /**
     * A simple class corresponding to the version and loading time of a 
     * prior schema used.
     * 
     */
    public static class SchemaInfo {
        /**
         * Neither field is checked; either may be null.
         */
        private final OSGIVersion version;
        private final Date installationDate;
        
        /**
         * Ctor.
         *
         * @param version the version
         * 
         * @param installationDate  the time the version was last installed
         */
        public SchemaInfo(OSGIVersion version, Date installationDate) {
            this.version = version;
            // The Date is stored by reference, so changes to it by the caller or by a getter's
            // user show up here.
            this.installationDate = installationDate;
        }

        /**
         *  @return The version of the schema 
         */
        public OSGIVersion getVersion() {
            return version;
        }

        /**
         * @return The time when the version of the schema was last installed
         */
        public Date getInstallationDate() {
            return installationDate;
        }
        
    }
}
