/*
 * Builds JDBC-backed checkpoint models in two ways. One path reads configuration Properties and
 * creates its own DataSource, which the model then owns. The other takes a DataSource from the
 * caller, which the caller keeps owning. Each path pairs a PmModelInitializer with a
 * JdbcSpringConfig: the initializer picks a checkpoint table and schema suffix for each group type
 * and makes sure that table exists, and the config exposes the DataSource as the only Spring
 * singleton along with the Spring XML for the group kind. JdbcSpringConfig.close releases the
 * DataSource only when this factory created it.
 */
package com.tibco.pvm.config.im.db.checkpoint;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.im.db.system.util.ImDbSchemaUtil;
import com.tibco.pvm.infra.util.cfg.IpmSpringConfig;
import com.tibco.pvm.infra.util.db.IpmDbConfig;
import com.tibco.pvm.infra.util.db.IpmDbUtil;
import com.tibco.pvm.system.util.PmCheckpointModel;
import com.tibco.pvm.system.util.PmModelInitializer;
import com.tibco.pvm.system.util.exceptions.PmSystemException;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.config.model.PmCheckpointModelFactory;
import com.tibco.pvm.util.config.model.PmModelFactory;
import com.tibco.pvm.util.db.PmDbUtil;
import com.tibco.pvm.util.support.PmCloseable;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB embedded checkpoint model.
 */
public class PmImJdbcCheckpointModelFactory implements PmCheckpointModelFactory
{
    /** 
     * Logger.
     */
    static final Logger LOGGER = 
        LoggerFactory.getLogger(PmImJdbcCheckpointModelFactory.class.getName());

    /** 
     * The bean id of the data source bean to use [{@value}]. 
     */
    private static final String DATA_SOURCE_BEAN_NAME = 
            "pvm-imdb-checkpoint-dataSource";

    /** 
     * The suffix for the singleton schema xml. 
     */
    private static final String SINGLETON_SUFFIX = "scp";

    /** 
     * The suffix for the distributed schema xml. 
     */
    private static final String DISTRIBUTED_SUFFIX = "dcp";

    /**
     * The checkpoint model factory instance.
     */
    public static final PmCheckpointModelFactory INSTANCE =
        new PmImJdbcCheckpointModelFactory();

    /**
     * The name of the checkpoint model [{@value}].
     */
    public static final String MODEL_NAME = "DB";
    
    /**
     * Checkpoint model description [{@value}].
     */
    private static final String DESCRIPTION = "DB CheckpointModel factory";
    
    
    /**
     * Set of all the exec modes supported by this factory.
     * <ul>
     *   <li> {@code PmExecMode.IN_MEMORY} </li>
     * </ul>
     */
    private static final Set<PmExecMode> EXEC_MODES;
    
    /* populate the EXEC_MODES */
    static
    {
        // Capacity 1 with load factor 1.0 sizes the set exactly for its single mode; the same set
        // object is passed to every model either factory method builds.
        EXEC_MODES = new HashSet<PmExecMode>(1, 1.0f);
        EXEC_MODES.add(PmExecMode.IN_MEMORY);
    }
    
    /**
     * All the group types supported by this factory.
     */
    private static final Set<PmGroup.Type> GROUP_TYPES;
    
    /* populate */
    static
    {
        // Sized exactly for two entries; the initializers treat SINGLETON specially and handle any
        // other type as distributed.
        GROUP_TYPES = new HashSet<PmGroup.Type>(2, 1.0f);
        GROUP_TYPES.add(PmGroup.Type.SINGLETON);
        GROUP_TYPES.add(PmGroup.Type.DISTRIBUTED);
    }
    
    /**
     * Classpath Spring XML that JdbcSpringConfig.getSpringFiles returns when distributed is false.
     */
    static final String[] SINGLETON_SPRING_FILES = 
        {"com/tibco/pvm/im/db/checkpoint/config/acfg-im-db-singleton.ssc.xml"};
    
    /**
     * Classpath Spring XML that JdbcSpringConfig.getSpringFiles returns when distributed is true.
     */
    static final String[] DISTRIBUTED_SPRING_FILES = 
    {"com/tibco/pvm/im/db/checkpoint/config/acfg-im-db-distributed.ssc.xml"};
    
    /* ==================== IPmModelFactory ========================== */

    /**
     * The name of this checkpoint model.
     * 
     * @return the model name
     * 
     * @see com.tibco.pvm.util.config.model.PmModelFactory#getModelName()
     */
    @Override
    public String getModelName()
    {
        return MODEL_NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }
    
    @Override
    public PmModelFactory.Type getFactoryType()
    {
        return PmModelFactory.Type.CheckpointModelFactory;
    }
    
    /**
     * Builds a model from configuration properties: IpmDbConfig parses them, ImDbSchemaUtil
     * creates the DataSource, and the config is marked managed so closing it closes that pool.
     */
    @Override
    public PmCheckpointModel newCheckpointModel(Properties properties)
    {
        PmJavaUtil.nonNullParam(properties, "properties");
        
        // Captured by the initializer below, whose schema-gen and database-type checks read it
        // when a group is initialized, after this method returns.
        final IpmDbConfig dbConfig = new IpmDbConfig(properties);
        
        // The context class loader is swapped for IpmDbUtil's loader while the DataSource is
        // created, so classes looked up through the context loader resolve there; the finally
        // block restores the caller's loader even when creation throws.
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().
            setContextClassLoader(IpmDbUtil.class.getClassLoader());
        try
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("DB Checkpoint Model - Configured via Properties");
            }

            final DataSource dataSource = 
                ImDbSchemaUtil.createDataSource(dbConfig, LOGGER);

            // Runs per group type: SINGLETON maps to PES_PROCESS_CHECKPOINT with the scp schema,
            // and any other type maps to PE_PROCESS_CHECKPOINT with dcp.
            PmModelInitializer initializer = new PmModelInitializer()
            {
                @Override
                public void initializeModel(PmGroup.Type groupType)
                {
                    final String table;
                    
                    if(groupType == PmGroup.Type.SINGLETON)
                    {
                        table = "PES_PROCESS_CHECKPOINT";
                    }
                    else
                    {
                        table = "PE_PROCESS_CHECKPOINT";
                    }
                
                    try
                    {
                        final String suffix;
                        
                        if(groupType == PmGroup.Type.SINGLETON)
                        {
                            suffix = SINGLETON_SUFFIX;
                        }
                        else
                        {
                            suffix = DISTRIBUTED_SUFFIX;
                        }            
                        
                        // With schema-gen CREATE, a missing table is installed for the configured
                        // database type; otherwise only HSQLDB gets an install, and other
                        // databases must already hold the table.
                        if(dbConfig.getSchemaGen() == IpmDbConfig.SchemaGen.CREATE)
                        {
                            //handle check and install for CREATE schema-gen
                            if(!ImDbSchemaUtil.tableExist(dataSource, table))
                            {
                                ImDbSchemaUtil.createSchema(
                                    PmImJdbcCheckpointModelFactory.class.
                                        getClassLoader(),
                                        dataSource, dbConfig.getDbType(), 
                                        suffix);
                            }
                        }
                        
                        //otherwise checkpoint tables are only installed
                        //when db is HSQL
                        else if(dbConfig.getDbType() == PmDbType.HSQLDB)
                        {
                            if(!ImDbSchemaUtil.tableExist(dataSource, table))
                            {
                                ImDbSchemaUtil.createSchema(
                                    PmImJdbcCheckpointModelFactory.class.
                                        getClassLoader(),
                                    dataSource, PmDbType.HSQLDB, suffix);
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        // Any failure while checking or installing is wrapped in an unchecked
                        // RuntimeException, so schema setup errors surface as one type.
                        LOGGER.trace("Unable to create tables", ex);
                        throw new RuntimeException("Unable to create tables", 
                                                   ex);
                    }
                    
                    // Checked again after any install attempt, so a non-HSQLDB database without
                    // CREATE, or a script that did not produce the table, ends in
                    // PmSystemException.
                    if(!ImDbSchemaUtil.tableExist(dataSource, table))
                    {
                        throw new PmSystemException(100130, null, null);
                    }
                }
            };

            
            // true makes the config own the DataSource it was handed, so its close releases the
            // pool created above.
            IpmSpringConfig config = new JdbcSpringConfig(dataSource, true);
    
            PmCheckpointModel checkpointModel = 
                new PmCheckpointModel(
                        MODEL_NAME, 
                        "DB Checkpoint Model - Configured via Properties",
                        EXEC_MODES, 
                        GROUP_TYPES,
                        config,
                        initializer);
            
            if(LOGGER.isDebugEnabled())
            {
                LOGGER.debug(checkpointModel.toString());
            }
            
            return checkpointModel;
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }


    /**
     * Builds a model over a caller-supplied DataSource in primaryResource; additionalResources is
     * never read.
     */
    @Override
    public PmCheckpointModel newCheckpointModel(Object primaryResource,
                                                  Object ... additionalResources)
    {
        PmJavaUtil.nonNullParam(primaryResource, "primaryResource");
        
        // Anything other than a DataSource is rejected, and the message names its runtime class.
        if(!(primaryResource instanceof DataSource))
        {
            throw new IllegalArgumentException(
                new StringBuilder()
                .append(
                "'primaryResource' must be a DataSource, found: ")
                .append(primaryResource.getClass())
                .toString());
        }
        
        final DataSource dataSource = (DataSource)primaryResource;
        // Access and database support are validated up front, and the database type is read once
        // here for the initializer to use later.
        IpmDbUtil.validateDataSourceAccess(dataSource);
        final PmDbType dbType = PmDbUtil.getDbType(dataSource);
        IpmDbUtil.validateDB(dataSource, LOGGER);
        
        if(LOGGER.isDebugEnabled())
        {
            LOGGER.debug(PmJavaUtil.prettyPrint(PmDbUtil.getDatabaseInfo(dataSource), 
                                                "Database Information:", 3));
        }
        
        // false leaves the caller's DataSource open when the config is closed.
        IpmSpringConfig config = new JdbcSpringConfig(dataSource, false);

        PmModelInitializer initializer = new PmModelInitializer()
        {
            @Override
            public void initializeModel(PmGroup.Type groupType)
            {
                final String table;
                
                if(groupType == PmGroup.Type.SINGLETON)
                {
                    table = "PES_PROCESS_CHECKPOINT";
                }
                else
                {
                    table = "PE_PROCESS_CHECKPOINT";
                }
            
                final String suffix;
                
                if(groupType == PmGroup.Type.SINGLETON)
                {
                    suffix = SINGLETON_SUFFIX;
                }
                else
                {
                    suffix = DISTRIBUTED_SUFFIX;
                }
              
                // This path has no schema-gen setting: only HSQLDB gets a missing table created,
                // any other database with no table throws PmSystemException, and createSchema
                // failures propagate without wrapping.
                if(dbType == PmDbType.HSQLDB)
                {
                    if(!ImDbSchemaUtil.tableExist(dataSource, table))
                    {
                        ImDbSchemaUtil.
                            createSchema(PmImJdbcCheckpointModelFactory.class.
                                                 getClassLoader(),
                                         dataSource, PmDbType.HSQLDB, suffix);
                    }
                }
                else if(!ImDbSchemaUtil.tableExist(dataSource, table))
                {
                    throw new PmSystemException(100130, null, null);
                }
            }
        };

        
        // Unlike the properties path, the model here carries the factory DESCRIPTION.
        PmCheckpointModel checkpointModel = 
            new PmCheckpointModel(
                    MODEL_NAME, 
                    DESCRIPTION,
                    EXEC_MODES, 
                    GROUP_TYPES,
                    config,
                    initializer);
        
        if(LOGGER.isDebugEnabled())
        {
            LOGGER.debug(checkpointModel.toString());
        }
        
        return checkpointModel;
    }

    /**
     * Manages closing the resources automatically created by this factory.
     */
    private static class JdbcSpringConfig 
        implements IpmSpringConfig, PmCloseable
    {
        /**
         * Single-entry read-only map from DATA_SOURCE_BEAN_NAME to the DataSource, handed to
         * Spring as the singletons.
         */
        private final Map<String, Object> beans;
        
        /**
         * True only when the factory created the DataSource and must therefore close it.
         */
        private final boolean managed;
        
        JdbcSpringConfig(final DataSource dataSource, final boolean manage)
        {
            managed = manage;
            final Map<String, Object> springBeans = new HashMap<String, Object>(3);
            springBeans.put(DATA_SOURCE_BEAN_NAME, dataSource);
            beans = Collections.unmodifiableMap(springBeans);
        }
        
        @Override
        public Map<String, Object> getSingletons()
        {
            return beans;
        }

        @Override
        public List<String> getSpringFiles(boolean distributed)
        {
            // The group kind chooses between the two one-entry file lists, and the result is
            // wrapped read-only.
            return Collections.unmodifiableList(
                    distributed ? 
                        Arrays.asList(DISTRIBUTED_SPRING_FILES) : 
                        Arrays.asList(SINGLETON_SPRING_FILES));
        
        }

        @Override
        public void close()
        {
            // Only a managed DataSource is closed, and only if it is a commons-dbcp
            // BasicDataSource; other types stay open. Errors from closing are logged and not
            // rethrown.
            if(managed)
            {
                LOGGER.trace("Closing managed checkpoint resource");
                Object ds = beans.get(DATA_SOURCE_BEAN_NAME);
                try
                {
                    if (ds instanceof BasicDataSource)
                    {
                        ((BasicDataSource)ds).close();
                    }
                }
                catch(Throwable t)
                {
                    LOGGER.error("Error closing managed checkpoint resource", t);
                }
            }
         }
    }
}
