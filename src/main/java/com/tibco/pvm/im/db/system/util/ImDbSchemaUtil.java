package com.tibco.pvm.im.db.system.util;

import com.tibco.pvm.infra.util.db.IpmDbConfig;
import com.tibco.pvm.infra.util.db.IpmDbScriptUtil;
import com.tibco.pvm.infra.util.db.IpmDbUtil;
import com.tibco.pvm.system.util.PmStorageModel;
import com.tibco.pvm.util.OSGIVersion;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.db.PmDbUtil;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSourceFactory;
import org.slf4j.Logger;

/**
 * Static helpers to create the Process Engine schema, check for tables, read the schema version
 * history and build the pooled DataSource.
 */
public class ImDbSchemaUtil {
	/**
	 * SCHEMA TABLE
	 */
	private final static String SCHEMA_TABLE_NAME = "PE_DB_SCHEMA";
	
	private ImDbSchemaUtil() {
		//This is a utility class
	}
	
	/**
	 * Create the Process Engine Schema in the underlying datastore.
	 * @param dataSource - Database data source.
	 * @param dbType - Database type.
	 */
	public static void createSchema(DataSource dataSource, PmDbType dbType) {
		createSchema(ImDbSchemaUtil.class.getClassLoader(), dataSource, dbType);
	}
	
	/**
	 * Create the Process Engine Schema in the underlying datastore.
	 * @param loader - Class loader used to load the SQL scripts.
	 * @param dataSource - Database data source.
	 * @param dbType - Database type.
	 */
	public static void createSchema(ClassLoader loader, DataSource dataSource, PmDbType dbType) {
		createSchema(loader, dataSource, dbType, null);
	}
	
	/**
	 * Create the Process Engine Schema in the underlying datastore.
	 * @param loader - Class loader used to load the SQL scripts.
	 * @param dataSource - Database data source.
	 * @param dbType - Database type.
	 * @param storeType - Suffix of the SQL script names, or null for the default scripts.
	 */
	public static void createSchema(ClassLoader loader, DataSource dataSource, PmDbType dbType, String storeType) {
		// The loader resolves script paths inside a per-database directory, e.g. POSTGRESQL with
		// storeType "x" gives "postgresql/drop-x.sql" and "postgresql/create-x.sql".
		String scriptDir = getScriptDirectory(dbType);
		
		String dropScript;
		String createScript;
		
		if (storeType == null) {
			dropScript = scriptDir + "drop.sql";
			createScript = scriptDir + "create.sql";
		} else {
			dropScript = scriptDir + "drop-"   + storeType + ".sql";
			createScript = scriptDir + "create-" + storeType + ".sql";
		}

		// SQL Server scripts are split on "go" batch separators. The other databases use the
		// default splitting of IpmDbScriptUtil.
		if (dbType == PmDbType.SQLSERVER) {
			// Drop the database if we need to
			if (schemaExist(dataSource)) {
				IpmDbScriptUtil.executeSqlScript(loader, dataSource, dropScript, "go", true);
			}
			//Now create the database
			IpmDbScriptUtil.executeSqlScript(loader, dataSource, createScript, "go", true);
		} else {
			// Drop the database if we need to
			if (schemaExist(dataSource)) {
				IpmDbScriptUtil.executeSqlScript(loader, dataSource, dropScript, true);
			}
			//Now create the database
			IpmDbScriptUtil.executeSqlScript(loader, dataSource, createScript, true);
		}
	}
	
	private static String getScriptDirectory(PmDbType dbType) {
		// The enum name is lowercased and a slash appended, e.g. SQLSERVER gives "sqlserver/".
		return new StringBuilder(dbType.name().toLowerCase()).append('/').toString();
	}
	
	/**
	 * Returns true when PE_DB_SCHEMA is listed under its upper-case or lower-case name. A
	 * SQLException is printed and reported as false, so a database that cannot be reached reads as
	 * having no schema.
	 */
	public static boolean schemaExist(DataSource dataSource) {
		Connection connection = null;
		ResultSet rs = null;
		
		try {
			connection = dataSource.getConnection();
			DatabaseMetaData dbm = connection.getMetaData();

			// check if SCHEMA_TABLE exists
			rs = dbm.getTables(null, null, SCHEMA_TABLE_NAME, null);
			if (rs.next()) { // some databases use mixed case
				return true;
			}
			rs.close();
			// The second lookup covers databases that store unquoted identifiers in lower case.
			// The first result set is closed before reuse, so only the second one is left for the
			// finally block.
			rs = dbm.getTables(null, null, SCHEMA_TABLE_NAME.toLowerCase(), null);
			if(rs.next()) { // some databases use lower case
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Throwable e) {
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Throwable e) {
				}
			}
		}
		return false;
	}
	
	/**
	 * Same two-step lookup as schemaExist, for any table name: the given spelling first, then
	 * lower case. Errors are printed and give false.
	 */
	public static boolean tableExist(DataSource dataSource, String tableName) {
		Connection connection = null;
		ResultSet rs = null;
		
		try {
			connection = dataSource.getConnection();
			DatabaseMetaData dbm = connection.getMetaData();

			// check if the table exists
			rs = dbm.getTables(null, null, tableName, null);
			if (rs.next()) { // some databases use mixed case
				return true;
			}
			rs.close();
			rs = dbm.getTables(null, null, tableName.toLowerCase(), null);
			if(rs.next()) { // some databases use lower case
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Throwable e) {
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Throwable e) {
				}
			}
		}
		return false;
	}

	/**
	 * Pick out the latest SchemaInfo from a schema history.
	 * 
	 * @param schemaHistory Schema history to search through.
	 * @return The latest schema.
	 */
	public static PmStorageModel.SchemaInfo getLatestSchema(List<PmStorageModel.SchemaInfo> schemaHistory) {
		// An empty history gives null.
		if (schemaHistory.isEmpty()) {
			return null;
		}
		
		PmStorageModel.SchemaInfo latestVersion = schemaHistory.get(0);
		
		// Only a strictly greater version replaces the current one, so among equal versions the
		// earliest in the list wins.
		for (PmStorageModel.SchemaInfo schemaInfo : schemaHistory) {
			if (schemaInfo.getVersion().compareTo(latestVersion.getVersion()) > 0) {
				latestVersion = schemaInfo;
			}
		}
		
		return latestVersion;
	}

	/**
	 * Gets the current schema history from the datastore.
	 * 
	 * @param dataSource Data source to retrieve schema history from.
	 * @param dbType DB type.
	 * @return The schema history. Never <code>null</code>.
	 */
	public static List<PmStorageModel.SchemaInfo> getSchemaHistory(DataSource dataSource,
			PmDbType dbType) {
		// The connection is opened and closed here. The overload that takes a Connection leaves
		// closing it to the caller.
		Connection connection = null;

		try {
			connection = dataSource.getConnection();

			return getSchemaHistory(connection);
		} catch (SQLException e) {
			// SQL errors become unchecked RuntimeExceptions, with a clearer message where
			// getSchemaErrorMessage supplies one.
			String message = getSchemaErrorMessage(e, dbType);
			
			if (message != null) {
				throw new RuntimeException(message, e);
			} else {
				throw new RuntimeException(
						"Unable to access schema history from storage", e);
			}
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Returns a composite error message for problems accessing the schema tables.
	 * 
	 * @param ex The SQLException.
	 * @param dbType DB type.
	 * @return Composite error message either null, or clearer than the default.
	 */
	private static String getSchemaErrorMessage(SQLException ex, PmDbType dbType) {
		// Only PostgreSQL with vendor error code 42501 gets a specific message. Every other case
		// returns null, so the caller falls back to its generic text.
		if ((dbType == PmDbType.POSTGRESQL) && ex.getErrorCode() == 42501) {
			return "Current user has insufficient privileges to access this schema";
		} else {
			return null;
		}
	}

	/**
	 * Gets the current schema history from the datastore.
	 * 
	 * @param connection SQL connection.
	 * 
	 * @return The schema history. Never <code>null</code>.
	 * @throws SQLException 
	 */
	public static List<PmStorageModel.SchemaInfo> getSchemaHistory(Connection connection) throws SQLException {
		// The passed connection is not closed here. Each row of PE_DB_SCHEMA becomes one
		// SchemaInfo, in the order the database returns them. An empty table gives an empty list.
		PreparedStatement query = null;
		ResultSet rs = null;

		try {
			List<PmStorageModel.SchemaInfo> schemaHistory = new ArrayList<PmStorageModel.SchemaInfo>();

			query = connection.prepareStatement("select VERSION, VERSION_TIMESTAMP from "
					+ SCHEMA_TABLE_NAME);
			rs = query.executeQuery();
			while (rs.next()) {
				OSGIVersion version = OSGIVersion.toOSGIVersion(rs.getString(1));
				Date versionDate = rs.getTimestamp(2);

				PmStorageModel.SchemaInfo schemaInfo = new PmStorageModel.SchemaInfo(version, versionDate);

				schemaHistory.add(schemaInfo);
			}

			return schemaHistory;

		} finally {
			if (query != null) {
				try {
					query.close();
				} catch (Exception ex) {
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
				}
			}
		}
	}
	
	/**
	 * Create a DBCP DataSource using the passed database configuration.
	 * @param dbConfig - Database configuration.
	 * @param logger - Logger used for debug messages.
	 * @return - The datasource.
	 */
	public static DataSource createDataSource(IpmDbConfig dbConfig, Logger logger) {
		if (logger.isDebugEnabled()) {
			logger.debug(dbConfig.toString());
		}
		
		// Defaults
		final Properties dbcpProperties = new Properties();
		// maxWait is in milliseconds, so 60000 waits up to one minute for a connection.
		// Auto-commit is off, so callers must commit their own work.
		dbcpProperties.setProperty("maxActive", "-1");
		dbcpProperties.setProperty("maxWait", "60000");
		dbcpProperties.setProperty("defaultAutoCommit", "false");
		dbcpProperties.setProperty("poolPreparedStatements", "true");
		dbcpProperties.setProperty("maxOpenPreparedStatements", "50");
		dbcpProperties.setProperty("accessToUnderlyingConnectionAllowed", "true");

		// Overrides
		for (String property : dbConfig.getProperties().stringPropertyNames()) {
			if (property.startsWith("dbcp.")) {
				final String propName = property.substring(5);
				dbcpProperties.setProperty(propName, dbConfig.getProperties().getProperty(property));
			}
		}
		
		// Required
		dbcpProperties.setProperty("driverClassName", dbConfig.getDriverClass());
		dbcpProperties.setProperty("url", dbConfig.getURL());
		dbcpProperties.setProperty("username", dbConfig.getUsername());
		dbcpProperties.setProperty("password", dbConfig.getPassword());

		// Print out this data source, without the password
		if (logger.isDebugEnabled()) {
			// A separate copy is masked, so the password handed to the factory stays intact.
			final Properties printableProperties = new Properties();
			printableProperties.putAll(dbcpProperties);
			printableProperties.setProperty("password", "****");
			logger.debug(PmJavaUtil.prettyPrint(printableProperties, "DBCP Properties:", 3));
		}
		
		DataSource dataSource;
		try {
			dataSource = BasicDataSourceFactory.createDataSource(dbcpProperties);
		} catch (Exception e) {
			throw new RuntimeException("Unable to create DataSource", e);
		}
		
		//Validate that we can access the database
		IpmDbUtil.validateDataSourceAccess(dataSource);
		IpmDbUtil.validateDB(dataSource, logger);
		
		if (logger.isDebugEnabled()) {
			logger.debug(PmJavaUtil.prettyPrint(PmDbUtil.getDatabaseInfo(dataSource), "Database Information:", 3));
		}
		
		return dataSource;
	}
}
