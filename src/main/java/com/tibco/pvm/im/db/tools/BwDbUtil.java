package com.tibco.pvm.im.db.tools;

import com.tibco.pvm.im.db.tools.util.DbConfig;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * BwDbUtil provides access to the BusinessWorks persistence store.
 * 
 * <p>
 * To successfully instantiate a BwDbUtil instance the database properties must be available.  The database properties may be obtained
 * directly from a set of {@link Properties} or from a {@link DataSource}.
 * </p>
 */
public class BwDbUtil {
    /** The internal reference to the DbCheckpoint instance */
    private DbCheckpoint checkpointStore;
    
    /** Contains the application properties for accessing the BusinessWorks persistence store */
    private DbConfig     dbConfig;
    
    /** Contains meta-information for the BusinessWorks persistence store */
    private DbTableInfo  tableInfo;
    
    /**
     * Constructs a new BwDbUtil instance from the persistence store properties.
     * 
     * @param dbProperties
     *     The properties defining the BusinessWorks persistence store parameters.
     */
    public BwDbUtil(Properties dbProperties) {
        // Everything is built here, so a bad configuration fails at construction rather than on
        // first use.
        initFromProperties(dbProperties);
    }
    
    /**
     * Constructs a new BwDbUtil instance from a database data source.
     * 
     * @param dataSource
     *     The data source containing database access information.
     */
    public BwDbUtil(DataSource dataSource) {
        // Same wiring as the Properties constructor, but the configuration comes from the data
        // source.
        initFromDataSource(dataSource);
    }
    
    /**
     * Obtains the database data source referenced by this.
     *  
     * @return
     *     The data source.
     */
    public DataSource getDataSource() {
        // Delegates to the configuration; the result is whatever DbConfig holds for how this
        // instance was built.
        return dbConfig.getDataSource();
    }
    
    /**
     * Initializes this instance from the persistence store properties.
     * 
     * @param dbProperties
     *     The properties defining the BusinessWorks persistence store parameters.
     */
    private void initFromProperties(Properties dbProperties) {
        // dbConfig must be assigned first because both stores are built from it. All three fields
        // share this one DbConfig instance.
        this.dbConfig = new DbConfig(dbProperties);
        this.checkpointStore = new DbCheckpoint(dbConfig);
        this.tableInfo = new DbTableInfo(dbConfig);
    }
    
    /**
     * Initializes this instance from a database data source.
     * 
     * @param dataSource
     *     The data source containing database access information. 
     */
    private void initFromDataSource(DataSource dataSource) {
        // Same order as initFromProperties: the configuration first, then the two stores that
        // depend on it.
        this.dbConfig = new DbConfig(dataSource);
        this.checkpointStore = new DbCheckpoint(dbConfig);
        this.tableInfo = new DbTableInfo(dbConfig);
    }

    /**
     * Retrieves the database configuration active in this instance.
     * 
     * @return
     *     The database configuration.
     */
    public DbConfig dumpDbInfo() {
        // Returns the instance this object uses, not a copy, so changes made through it affect
        // later queries.
        return dbConfig;
    }
    
    /**
     * Indicates if the BusinessWorks store holds persisted checkpoints for the given module.
     *
     * @param moduleId
     *         The module id
     * @return
     *     True if the store holds checkpoint instances.
     */
    public boolean hasCheckpoints(long moduleId) {
        return checkpointStore.hasCheckpoints(moduleId);
    }

    /**
     * Reads the checkpoints for the specified engine id from the persistence store.
     *
     * @param engineId
     *             The engine ID
     * @return A list of {@link CheckpointInfo} instances contained in the persistence store for this engine id.
     */
    public List<CheckpointInfo> extractCheckpoints(int engineId) {
        // Unlike the other delegates, this one gets a connection from dbConfig here and hands it
        // to the checkpoint store.
        return checkpointStore.extractCheckpoints(dbConfig.getConnection(), engineId);
    }

    /**
     * Retrieves the list of active checkpoints held in the persistence store of the given checkpoint type.
     * 
     * @param type
     *     The type of checkpoint
     * 
     * @return
     *     The list of checkpoints.
     *     
     * @throws SQLException
     *     A database error occurred.
     *     
     * @see {@link CheckpointMetadata}
     */
    public List<CheckpointMetadata> listActiveCheckpoints(CheckpointType type) throws SQLException {
        return checkpointStore.listActiveCheckpoints(type);
    }
    
    /**
     * Retrieves the application names with active checkpoints
     * 
     * @param type
     *     The type of checkpoint
     *     
     * @return
     *     List of application names active checkpoints
     * 
     * @throws SQLException
     *     A database error occurred.
     *     
     * @see {@link CheckpointMetadata}
     */
    public List<String> activeCheckpointsAppNames(CheckpointType type) throws SQLException {
        // The db.persist.mode property must be present. Only the exact, case-sensitive value
        // "group" selects the group lookup; any other value uses the datastore lookup.
        String persistMode = dumpDbInfo().getProperties().getProperty("db.persist.mode");
    	if (persistMode.equals("group")) {
    		return checkpointStore.activeCheckpointsAppNamesGroup(type);
        } else {
        	return checkpointStore.activeCheckpointsAppNamesDatastore(type);
        }
    }
    
    /**
     * Retrieves the list of retained checkpoints held in the persistence store of the given checkpoint type.
     * 
     * @param type
     *     The type of checkpoint
     * 
     * @return
     *     The list of checkpoints.
     *     
     * @throws SQLException
     *     A database error occurred.
     *     
     * @see {@link CheckpointMetadata}
     */
    public List<CheckpointMetadata> listRetainedCheckpoints(CheckpointType type) throws SQLException {
        return checkpointStore.listRetainedCheckpoints(type);
    }    
    
    /**
     * Retrieves the details of a checkpoint held in the database.
     *
     * @param processId
     *     The checkpoint process identifier.
     *
     * @return
     *     The checkpoint details.
     *
     * @throws SQLException
     *     A database error occurred.
     *
     * @see CheckpointDetails
     */
    public CheckpointDetails checkpointDetails(long processId) throws SQLException {
        // The process id is passed straight through; the store decides what happens when no
        // checkpoint matches.
        return checkpointStore.getDetails(processId);
    }
    
    /**
     * Removes the checkpoint identified by checkpointId from the persistence store.
     *
     * @param checkpointId
     *     The checkpoint identifier
     *
     * @throws SQLException
     *     A database error occurred.
     */
    public void removeCheckPoint(long checkpointId) throws SQLException {
        // Removal goes through the checkpoint store; this class adds no checks of its own.
        checkpointStore.removeCheckpoint(checkpointId);
    }
    
    /**
    * Update checkpoint status
    *
    * @param processId
    *     The checkpoint process identifier
    * 
    * @param status
    *     The new status to set on checkpoint
    *
    * @throws SQLException
    *     A database error occurred.
    */
   public void updateCheckpointStatus(long processId, short status) throws SQLException {
	   // The status code is passed to the store unchanged; no range check happens here.
	   checkpointStore.updateCheckpointStatus(processId, status);
   }
   
   /**
    * Restarts the checkpoint identified by processId.
    *
    * @param processId
    *     The checkpoint process identifier
    * 
    * @param priority
    *     The priority for the restart
    *
    * @throws SQLException
    *     A database error occurred.
    */
   public void restartCheckpoint(long processId, short priority) throws SQLException {
	   // The priority is passed through unchanged and is not validated here.
	   checkpointStore.restartCheckpoint(processId, priority);
   }
    
    /**
     * Retrieve the list of modules in the persistence store.
     * 
     * @return
     *      The list of modules in the persistence store.
     *      
     * @throws SQLException
     *     A database error occurred.
     */
    public List<Module> listModules() throws SQLException { 
        return tableInfo.listModules();
    }
    
    /**
     * Retrieve the list of applications in the persistence store.
     * 
     * @return
     *      The list of applications in the persistence store.
     *      
     * @throws SQLException
     *     A database error occurred.
     */
    public List<Application> listApplications() throws SQLException { 
        return tableInfo.listApplications();
    }    
    
    /**
     * Retrieves the group information.
     * 
     * @return
     *      The group information.
     *      
     * @throws SQLException
     *     A database error occurred.
     */
    public GroupInfo getGroupInfo() throws SQLException {
        return tableInfo.getGroupInfo();
    }
    
}
