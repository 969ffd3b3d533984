/*
 * Builds paging models that keep paged data in a JDBC database, either from Properties, where it
 * creates and owns the DataSource, or from a DataSource the caller supplies and keeps owning. Both
 * paths make sure the paging schema exists before returning: they create it when asked to, or for
 * HSQLDB when it is missing, and otherwise fail. The DataSource is then wrapped in a
 * JdbcSpringConfig, which publishes it as a named singleton next to the Spring file list. That
 * wrapper can close the pool only on the Properties path.
 */
package com.tibco.pvm.config.im.db.paging;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.im.db.system.util.ImDbSchemaUtil;
import com.tibco.pvm.infra.util.cfg.IpmSpringConfig;
import com.tibco.pvm.infra.util.db.IpmDbConfig;
import com.tibco.pvm.infra.util.db.IpmDbUtil;
import com.tibco.pvm.system.util.PmPagingModel;
import com.tibco.pvm.system.util.exceptions.PmSystemException;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.config.model.PmModelFactory;
import com.tibco.pvm.util.config.model.PmPagingModelFactory;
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

public class PmImJdbcPagingModelFactory implements PmPagingModelFactory
{
	static final Logger LOGGER = LoggerFactory.getLogger(PmImJdbcPagingModelFactory.class.getName());

    /**
     * Key under which the DataSource is published in the Spring singletons map; close reads the
     * DataSource back through the same key.
     */
    private static final String DATA_SOURCE_KEY = "pvm-imdb-paging-dataSource";

    public static final PmPagingModelFactory INSTANCE = new PmImJdbcPagingModelFactory();

	public static final String MODEL_NAME = "DB";
	private static final String DESCRIPTION = "DB PagingModel factory";
    /**
     * Capacity 1 and load factor 1 for the single IN_MEMORY entry; every model built here shares
     * this one set.
     */
    private static final Set<PmExecMode> EXEC_MODES = new HashSet<>(1, 1);
	static
	{
	    EXEC_MODES.add(PmExecMode.IN_MEMORY);
	}

    static final String[] SPRING_FILES =
    {
        "com/tibco/pvm/im/db/paging/config/acfg-im-db-paging.ssc.xml",
    };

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
        return PmModelFactory.Type.PagingModelFactory;
    }

    /**
     * The DataSource created here belongs to the returned model, so every failure path after
     * creation closes it before throwing.
     */
    @Override
	public PmPagingModel newPagingModel(Properties properties)
	{
	    PmJavaUtil.nonNullParam(properties, "properties");
        final IpmDbConfig dbConfig = new IpmDbConfig(properties);

        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The DataSource and schema are built under IpmDbUtil's class loader; the finally block
        // restores the caller's loader even when an exception escapes.
        Thread.currentThread().setContextClassLoader(IpmDbUtil.class.getClassLoader());
        try
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("DB Paging Model - Configured via Properties");
            }

            // validate, build DataSource, and DBInfo
            final DataSource dataSource = ImDbSchemaUtil.createDataSource(dbConfig, LOGGER);

            // create schema on start
            try
            {
                // if user requested generation of schema, always create
                if (dbConfig.getSchemaGen() == IpmDbConfig.SchemaGen.CREATE)
                {
                    // An explicit CREATE setting always runs schema creation for the configured
                    // database type, whether or not the schema already exists.
                    ImDbSchemaUtil.createSchema(PmImJdbcPagingModelFactory.class.getClassLoader(),
                            dataSource, dbConfig.getDbType());
                }
                // otherwise if HSQLDB and schema does not exist... create
                else if (dbConfig.getDbType() == PmDbType.HSQLDB && !ImDbSchemaUtil.schemaExist(dataSource))
                {
                    // HSQLDB gets its schema created even without a CREATE setting, but only when
                    // none exists yet.
                    ImDbSchemaUtil.createSchema(PmImJdbcPagingModelFactory.class.getClassLoader(),
                            dataSource, PmDbType.HSQLDB);
                }
            }
            catch (Exception e)
            {
                LOGGER.trace("Unable to create DataSource", e);
                // A throwaway managing wrapper closes the new DataSource (only if it is a
                // BasicDataSource) so the pool is not left open, and then the error is rethrown
                // wrapped.
                new JdbcSpringConfig(dataSource, true).close();
                throw new RuntimeException("Unable to create DataSource", e);
            }

            // now verify schema exists
            if (!ImDbSchemaUtil.schemaExist(dataSource))
            {
                // Reached when no schema exists after the steps above, for example a non-HSQLDB
                // database without CREATE; the pool is closed before code 100130 is raised.
                new JdbcSpringConfig(dataSource, true).close();
                throw new PmSystemException(100130, null, null);
            }

            // manage = true gives the model's config ownership, so closing that config closes the
            // pool created above.
            final IpmSpringConfig config = new JdbcSpringConfig(dataSource, true);
            final PmPagingModel pagingModelModel =
                    new PmPagingModel(MODEL_NAME, "DB Paging Model - Configured via Properties", EXEC_MODES, config);
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug(pagingModelModel.toString());
            }
            return pagingModelModel;
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(cl);
        }
	}

	/**
	 * Only primaryResource is used and additionalResources is not read; the DataSource is checked
	 * for access and database validity before any schema work.
	 */
	@Override
	public PmPagingModel newPagingModel(Object primaryResource, Object... additionalResources)
	{
	    PmJavaUtil.nonNullParam(primaryResource, "primaryResource");
	    if (!(primaryResource instanceof DataSource))
	    {
            throw new IllegalArgumentException("'primaryResource' must be a DataSource, found: "
                    + primaryResource.getClass());
	    }

        final DataSource dataSource = (DataSource) primaryResource;

        // validate the data source
        IpmDbUtil.validateDataSourceAccess(dataSource);
        final PmDbType dbType = PmDbUtil.getDbType(dataSource);
        IpmDbUtil.validateDB(dataSource, LOGGER);

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(PmJavaUtil.prettyPrint(PmDbUtil.getDatabaseInfo(dataSource), "Database Information:", 3));
        }

        // manage = false: the caller owns this DataSource, so close on this config does nothing.
        final IpmSpringConfig config = new JdbcSpringConfig(dataSource, false);

        // in-memory DB may need to have schema created
        if (dbType == PmDbType.HSQLDB)
        {
            // HSQLDB schemas are created on demand here; every other database type must already
            // have the schema or code 100130 is thrown.
            if (!ImDbSchemaUtil.schemaExist(dataSource))
            {
                ImDbSchemaUtil.createSchema(PmImJdbcPagingModelFactory.class.getClassLoader(),
                    dataSource, PmDbType.HSQLDB);
            }
        }
        // if it is not in-memory, and schema does not exist throw an exception
        else if (!ImDbSchemaUtil.schemaExist(dataSource))
        {
            throw new PmSystemException(100130, null, null);
        }

        final PmPagingModel pagingModel =
                new PmPagingModel(MODEL_NAME, DESCRIPTION, EXEC_MODES, config);
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(pagingModel.toString());
        }
        return pagingModel;
	}

    /**
     * Spring configuration exposing one singleton, the DataSource under DATA_SOURCE_KEY. When
     * manageResource is true, close also releases that DataSource.
     */
    private static class JdbcSpringConfig implements IpmSpringConfig, PmCloseable
    {
        private final Map<String, Object> singletons;
        private final boolean manageResource;

        JdbcSpringConfig(DataSource dataSource, boolean manage)
        {
            this.manageResource = manage;
            final Map<String, Object> beans = new HashMap<>(3);
            beans.put(DATA_SOURCE_KEY, dataSource);
            singletons = Collections.unmodifiableMap(beans);
        }

        @Override
        public Map<String, Object> getSingletons()
        {
            return singletons;
        }

        @Override
        public List<String> getSpringFiles(boolean distributed)
        {
            // Returns a new read-only view of SPRING_FILES on each call; the distributed flag does
            // not change the result.
            return Collections.unmodifiableList(Arrays.asList(SPRING_FILES));
        }

        @Override
        public void close()
        {
            // Closes only managed DataSources, and only when they are a BasicDataSource. Any
            // Throwable is logged and swallowed, so close never throws.
            if (manageResource)
            {
                LOGGER.trace("Closing managed paging resource");
                final Object ds = singletons.get(DATA_SOURCE_KEY);
                try
                {
                    if (ds instanceof BasicDataSource)
                    {
                        ((BasicDataSource) ds).close();
                    }
                }
                catch (Throwable th)
                {
                    LOGGER.error("Error closing managed paging resource", th);
                }
            }
        }
    }

}
