package com.tibco.pvm.config.im.db;

import com.tibco.pvm.im.db.system.util.ImDbSchemaUtil;
import com.tibco.pvm.infra.util.cfg.IpmSpringConfig;
import com.tibco.pvm.infra.util.db.IpmDbConfig;
import com.tibco.pvm.infra.util.db.IpmDbUtil;
import com.tibco.pvm.system.util.PmStorageModel;
import com.tibco.pvm.system.util.exceptions.PmSystemException;
import com.tibco.pvm.util.OSGIVersion;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.config.model.PmModelFactory;
import com.tibco.pvm.util.config.model.PmStorageModelFactory;
import com.tibco.pvm.util.db.PmDbUtil;
import com.tibco.pvm.util.support.PmCloseable;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the IM JDBC {@link PmStorageModelFactory}. It creates IM JDBC storage models from the default
 * configuration, from properties or from a supplied DataSource.
 */
public class PmImJdbcStorageModelFactory implements PmStorageModelFactory
{
	/**
	 * Logger shared by the factory and the nested config class, whose close() reports failures
	 * through it.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(PmImJdbcStorageModelFactory.class.getName());

	// the "well-known" bean name for the DataSource object
	private static final String DATA_SOURCE_BEAN_NAME = "pvm-imdb-dataSource";

	/**
	 * The singleton instance of IM JDBC StorageModelFactory
	 */
	public static final PmStorageModelFactory INSTANCE = new PmImJdbcStorageModelFactory();

	/**
	 * The name of the storage model created by this factory.
	 */
	public static final String MODEL_NAME = "IM_JDBC";

	// the version range supported by this storage model factory
	private static final String MODEL_VERSION_RANGE = "[2.0.0,3.0.0)";
	private static final String MODEL_VERSION = "2.0.0";

	public PmImJdbcStorageModelFactory()
	{
	}

	/**
	 * Returns the name of the storage model this factory creates.
	 */
	@Override
	public String getModelName()
	{
		return MODEL_NAME;
	}

	/**
	 * Returns a short description of the storage factory.
	 */
	@Override
	public String getDescription()
	{
		return "IM JDBC StorageModel Factory";
	}

    /**
     * Returns the factory type.
     *
     * @return the factory type.
     */
    @Override
    public PmModelFactory.Type getFactoryType() {
        return PmModelFactory.Type.StorageModelFactory;
    }

	/**
	 * Returns the storage model type.
	 */
	@Override
	public PmStorageModel.Type getModelType()
	{
		return PmStorageModel.Type.PERSISTENT;
	}

	/**
	 * This method creates an IMDB resource from the default database configuration wrapped inside a StorageModel.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public PmStorageModel newStorageModel()
	{
		return createModel("ImJDBC StorageModel - Internal InMemory HSQLDB", new IpmDbConfig());
	}

	/**
	 * This method creates an IMDB resource configured by the given properties wrapped inside a StorageModel.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public PmStorageModel newStorageModel(Properties properties)
	{
		PmJavaUtil.nonNullParam(properties, "properties");
		return createModel("ImJDBC Storage Model - Configured via Properties", new IpmDbConfig(properties));
	}

	/**
	 * This method wraps a DataSource resource inside a StorageModel. This allows the user to directly configure a
	 * DataSource based JDBC database to use by IMDB.
	 *
	 * <br/>Except for HyperSQL, the IMDB schema must be created on the database designated by the DataSource before
	 * the storage model can be created by this method.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public PmStorageModel newStorageModel(Object primaryResource, Object... additionalResources)
	{
		PmJavaUtil.nonNullParam(primaryResource, "primaryResource");
		// Any resource that is not a DataSource is rejected before the database is touched.
		if (!(primaryResource instanceof DataSource))
			throw new IllegalArgumentException("'primaryResource' must be a DataSource, found: " + primaryResource.getClass());

		// save the data source
		DataSource dataSource = (DataSource)primaryResource;

		// check the dataSource
		IpmDbUtil.validateDataSourceAccess(dataSource);

		// get the database type
		PmDbType dbType = PmDbUtil.getDbType(dataSource);

		// check database type to make sure it's supported
		IpmDbUtil.validateDB(dataSource, LOG);

		// Database details are read only after access and type checks have passed.
		if (LOG.isDebugEnabled())
			LOG.debug(PmJavaUtil.prettyPrint(PmDbUtil.getDatabaseInfo(dataSource), "Database Information:", 3));

		// the data source is not managed (closed) by this storage model
		IpmSpringConfig springConfig = new ImJdbcSpringConfig(dataSource, false);

		// check if we have a DataSource lacking schema
		if (dbType == PmDbType.HSQLDB)
		{
			// if HyperSQL, create schema if necessary before continuing
			if (!ImDbSchemaUtil.schemaExist(dataSource))
				ImDbSchemaUtil.createSchema(dataSource, PmDbType.HSQLDB);
		}
		else
		{
			// for other database, check to see if schema is installed before continuing
			// note that this only checks for existence of IMDB schema and not if the
			// schema is valid (e.g. corrupted)
			if (!ImDbSchemaUtil.schemaExist(dataSource))
				throw new PmSystemException(100130, null, null);
		}

		// retrieve schema history and latest version
		// note that this call may throw a PmSystemException exception if unable to retrieve version info
		List<PmStorageModel.SchemaInfo> schemaHistory = ImDbSchemaUtil.getSchemaHistory(dataSource, dbType);
		// Throws PmSystemException when no usable schema is found or its version is outside
		// MODEL_VERSION_RANGE.
		OSGIVersion version = resolveVersion(schemaHistory);

		// The false flag marks the DataSource as not owned by this model, so closing the model
		// leaves it open.
		PmStorageModel returnValue =
			new PmStorageModel(PmStorageModel.Type.PERSISTENT, MODEL_NAME, "ImJDBC Storage Model - Configured via Injection",
							   false, springConfig, dbType, MODEL_VERSION_RANGE, version, schemaHistory);

		if (LOG.isDebugEnabled())
			LOG.debug(returnValue.toStringInfo());

		return returnValue;
	}

	/**
	 * Helper method to create a JDBC model.
	 */
	private static PmStorageModel createModel(String description, IpmDbConfig dbConfig)
	{
		// use the class loader of the infrastructure classes while creating the model
		// and restore the original one afterwards
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// Code that loads classes through the context class loader during this call sees the
		// infrastructure loader. The finally block restores the caller's loader even when an
		// exception escapes.
		Thread.currentThread().setContextClassLoader(IpmDbUtil.class.getClassLoader());
		try
		{
			if (LOG.isDebugEnabled())
				LOG.debug(description);
			
			DataSource dataSource = ImDbSchemaUtil.createDataSource(dbConfig, LOG);
			boolean created = false;
			try
			{

			// CREATE always runs schema creation. Otherwise only HyperSQL gets a schema created,
			// and only when none exists. Other databases must already have one.
			try
			{
				// if we're instructed to create schema, then do so before validating
				if (dbConfig.getSchemaGen() == IpmDbConfig.SchemaGen.CREATE)
					ImDbSchemaUtil.createSchema(dataSource, dbConfig.getDbType());
				// if HyperSQL, then create schema if necessary before validating
				else if (dbConfig.getDbType() == PmDbType.HSQLDB)
				{
					if (!ImDbSchemaUtil.schemaExist(dataSource))
						ImDbSchemaUtil.createSchema(dataSource, PmDbType.HSQLDB);
				}
			}
			catch (Exception ex)
			{
				// Any failure here, including a PmSystemException, reaches the caller wrapped in a
				// RuntimeException.
				LOG.trace("Unable to create schema", ex);
				throw new RuntimeException("Unable to create schema", ex);
			}

			// Re-checked after the creation step: this rejects a non-HyperSQL database without a
			// schema, and a creation call that produced none.
			if (!ImDbSchemaUtil.schemaExist(dataSource))
				throw new PmSystemException(100130, null, null);

			// The true flag makes this model the owner of the DataSource it created, so close()
			// shuts it down.
			IpmSpringConfig springConfig = new ImJdbcSpringConfig(dataSource, true);

			// retrieve schema history and latest version
			// note that this call may throw a PmSystemException exception if unable to retrieve version info
			List<PmStorageModel.SchemaInfo> schemaHistory = ImDbSchemaUtil.getSchemaHistory(dataSource, dbConfig.getDbType());
			OSGIVersion version = resolveVersion(schemaHistory);

			PmStorageModel returnValue =
				new PmStorageModel(PmStorageModel.Type.PERSISTENT, MODEL_NAME, description, true, springConfig, dbConfig.getDbType(),
								   MODEL_VERSION_RANGE, version, schemaHistory);

			if (LOG.isDebugEnabled())
				LOG.debug(returnValue.toStringInfo());
			created = true;
			return returnValue;
			}
			finally
			{
				// a DataSource created here that no model took over is closed again
				if (!created)
					new ImJdbcSpringConfig(dataSource, true).close();
			}
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	/**
	 * Helper method to resolve a valid schema. If a valid schema can't be found, then a PVM System exception gets thrown.
	 */
	private static OSGIVersion resolveVersion(List<PmStorageModel.SchemaInfo> schemaHistory)
	{
		// retrieve the latest valid schema from the schema information
		PmStorageModel.SchemaInfo latestSchema = ImDbSchemaUtil.getLatestSchema(schemaHistory);
		// 100131 means the history holds no usable schema. 100132 carries the found version and
		// the range as arguments.
		if (latestSchema == null)
			throw new PmSystemException(100131, null, null);

		// check if it matches our version range
		OSGIVersion version = latestSchema.getVersion();
		// The range includes its lower bound and excludes its upper one: 2.0.0 and 2.9.3 pass,
		// while 1.9.9 and 3.0.0 fail.
		if (!OSGIVersion.inRange(MODEL_VERSION_RANGE, version))
			throw new PmSystemException(100132, new Object[] { version, MODEL_VERSION_RANGE }, null);

		return version;
	}

	/**
	 * The following class is used for the Spring-based application context that will initialize the services and inject the
	 * DataSource object as a singleton.
	 */
	private static class ImJdbcSpringConfig implements IpmSpringConfig, PmCloseable
	{
		/**
		 * Holds only the DataSource under DATA_SOURCE_BEAN_NAME. The map is unmodifiable, so
		 * callers cannot add or replace beans.
		 */
		private final Map<String, Object> singletons;
		private boolean managed;

		ImJdbcSpringConfig(DataSource dataSource, boolean manage)
		{
			this.managed = manage;
			Map<String, Object> map = new HashMap<String, Object>(3);
			map.put(DATA_SOURCE_BEAN_NAME, dataSource);
			this.singletons = Collections.unmodifiableMap(map);
		}

		public Map<String, Object> getSingletons()
		{
			return singletons;
		}

		/**
		 * Builds a new list on each call: the common files first, then either the distributed or
		 * the singleton set, never both.
		 */
		public List<String> getSpringFiles(boolean distributed)
		{
			List<String> configFiles = new ArrayList<String>();
			Collections.addAll(configFiles, COMMON_SPRING_FILES);

			if (distributed)
				Collections.addAll(configFiles, DISTRIBUTED_SPRING_FILES);
			else
				Collections.addAll(configFiles, SINGLETON_SPRING_FILES);

			return configFiles;
		}

		@Override
		public void close()
		{
			// Only an owned DataSource is closed, and only when it is a BasicDataSource. Other
			// types are left open. Errors are logged and not rethrown, so close() never throws.
			if (managed)
			{
				LOG.trace("Closing managed storage resource");
				Object dataSource = singletons.get(DATA_SOURCE_BEAN_NAME);

				try
				{
					if (dataSource instanceof BasicDataSource)
						((BasicDataSource)dataSource).close();
				}
				catch (Throwable th)
				{
					LOG.error("Error closing managed storage resource", th);
				}
			}
		}
	}

	// Spring files shared by both distributed and singleton runtimes.
	private final static String[] COMMON_SPRING_FILES =
		{ "com/tibco/pvm/infra/config/core/acfg-core.ssc.xml",
		  "com/tibco/pvm/im/config/acfg-imc.ssc.xml",
		  "com/tibco/pvm/im/db/config/acfg-im-db.ssc.xml",
		  "com/tibco/pvm/im/db/config/acfg-im-db-sys.ssc.xml",
		  "com/tibco/pvm/bpel/im/db/msg/config/acfg-bpel-im-db-msg.ssc.xml"
		};

	// Spring files specific to distributed runtime.
	private final static String[] DISTRIBUTED_SPRING_FILES =
		{ "com/tibco/pvm/infra/config/core/acfg-core-distributed.ssc.xml",
		  "com/tibco/pvm/im/db/config/acfg-im-db-distributed.ssc.xml"
		};

	// Spring files specific to singleton runtime.
	private final static String[] SINGLETON_SPRING_FILES =
		{ "com/tibco/pvm/infra/config/core/acfg-core-singleton.ssc.xml",
		  "com/tibco/pvm/im/db/config/acfg-im-db-singleton.ssc.xml"
		};
}
