/*
 * Holds database connection settings and turns them into a pooled DataSource. Settings come from
 * three sources: properties parsed by applyProperties into driver, URL, credentials, type and
 * persist mode; defaults for an in-memory HSQLDB; or an existing DataSource whose metadata gives
 * the type. getConnection lazily builds an Apache Commons DBCP pool from the parsed values plus
 * any dbcp.-prefixed properties and caches it in the dataSource field, which getDataSource relies
 * on. applyProperties prunes other database types' connection entries from the stored properties,
 * which toString and toJson render.
 */
package com.tibco.pvm.im.db.tools.util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSourceFactory;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DbConfig contains configuration that is needed to connect to a Database.
 * Includes dbType, driver class, URL (connection string), username and password.
 * <p/>
 * Properties prefixed with "dbcp." are passed (without the prefix) to
 * {@link org.apache.commons.dbcp.BasicDataSourceFactory#createDataSource}.
 */
public class DbConfig {
    private static final Logger logger = LoggerFactory.getLogger(DbConfig.class.getName());

    /**
     * Connection settings are read as db.connection.<param>, or as db.connection.<type>.<param>
     * when db.type is set, e.g. db.connection.oracle.url.
     */
    public static final String PROP_DB_CONN_PREFIX = "db.connection.";
    public static final String PROP_DB_TYPE = "db.type";
    public static final String PROP_DB_PERSIST_MODE = "db.persist.mode";

    public static final String PARAM_CONN_DRIVER = "driverClass";
    public static final String PARAM_CONN_URL = "url";
    public static final String PARAM_CONN_USERNAME = "username";
    public static final String PARAM_CONN_PASSWORD = "password";

    /**
     * These are product names as reported by DatabaseMetaData. They match only exactly after
     * lowercasing; any other name falls back to driver-name matching.
     */
    private static final String PRODUCT_DB2 = "DB2";
    private static final String PRODUCT_HSQLDB = "HSQL Database Engine";
    private static final String PRODUCT_MYSQL = "MySQL";
    private static final String PRODUCT_ORACLE = "Oracle";
    private static final String PRODUCT_POSTGRESQL = "PostgreSQL";
    private static final String PRODUCT_SQLSERVER = "Microsoft SQL Server";

    private String driverClass;
    private String url;
    private String username;
    private String password;
    private DbType dbType;
    /**
     * Stays GROUP unless db.persist.mode overrides it; the DataSource constructor always leaves it
     * at GROUP.
     */
    private DbPersistMode dbPersistMode = DbPersistMode.GROUP;
    /**
     * Null until getConnection builds and caches a pool, unless a DataSource was passed to the
     * constructor.
     */
    private DataSource dataSource = null;

    /**
     * Null when built from a DataSource; the other two constructors fill it before applyProperties
     * reads it.
     */
    private Properties properties;

    private static final Map<String, DbType> dbTypesByProductName = new HashMap<String, DbType>(6);

    static {
        // Keys are lowercased to match the lowercasing in dbTypeFromProductName.
        dbTypesByProductName.put(PRODUCT_DB2.toLowerCase(), DbType.DB2);
        dbTypesByProductName.put(PRODUCT_HSQLDB.toLowerCase(), DbType.HSQLDB);
        dbTypesByProductName.put(PRODUCT_MYSQL.toLowerCase(), DbType.MYSQL);
        dbTypesByProductName.put(PRODUCT_ORACLE.toLowerCase(), DbType.ORACLE);
        dbTypesByProductName.put(PRODUCT_POSTGRESQL.toLowerCase(), DbType.POSTGRESQL);
        dbTypesByProductName.put(PRODUCT_SQLSERVER.toLowerCase(), DbType.SQLSERVER);
    }

    /**
     * Construct a DbConfig set to connect to an in-memory HSQLDB database
     */
    public DbConfig() {
        properties = new Properties();
        // The prefix db.connection.hsqldb. matches the type-specific names applyProperties reads
        // once db.type is HSQLDB.
        String connPrefix = new StringBuilder(PROP_DB_CONN_PREFIX).append(DbType.HSQLDB.name().toLowerCase()).append('.').toString();
        properties.setProperty(new StringBuilder(connPrefix).append(PARAM_CONN_DRIVER).toString(), "org.hsqldb.jdbcDriver");
        properties.setProperty(new StringBuilder(connPrefix).append(PARAM_CONN_URL).toString(), "jdbc:hsqldb:mem:testdb/pvm");
        properties.setProperty(new StringBuilder(connPrefix).append(PARAM_CONN_USERNAME).toString(), "sa");
        properties.setProperty(new StringBuilder(connPrefix).append(PARAM_CONN_PASSWORD).toString(), "");
        properties.setProperty(PROP_DB_TYPE, DbType.HSQLDB.name());
        applyProperties();
    }

    /**
     * Construct a DbConfig from a DataSource
     *
     * @param dataSource existing datasource that has already been set up
     */
    public DbConfig(DataSource dataSource) {
        this.dataSource = dataSource;
        try {
            // A connection is opened only to read metadata and is closed in the finally block,
            // even when a metadata call throws.
            Connection con = this.dataSource.getConnection();
            try {
                DatabaseMetaData metaData = con.getMetaData();
                // The product name is tried first. If it is not one of the six known names, the
                // driver name decides, and an unrecognised driver name throws from
                // dbTypeFromDriverName.
                dbType = dbTypeFromProductName(metaData.getDatabaseProductName());
                if (dbType == null) {
                    dbType = dbTypeFromDriverName(metaData.getDriverName());
                }
            } finally {
                con.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Unable to access DataSource connection", e);
        }
    }

    /**
     * Construct a DbConfig from Properties
     *
     * @param dbProperties configuration properties
     */
    public DbConfig(Properties dbProperties) {
        // The caller's entries are copied into a new object, so the pruning in applyProperties
        // does not alter the caller's Properties.
        properties = new Properties();
        this.properties.putAll(dbProperties);

        applyProperties();
    }

    /**
     * Steps run in a fixed order because each depends on the last. First db.type and
     * db.persist.mode are read, then the connection parameters whose names depend on the type,
     * then the type is inferred from the driver class if none was given, and last unrelated
     * db.connection entries are pruned.
     */
    private void applyProperties() {
        // dbType property is optional
        String dbTypeName = null;
        String dbTypeProperty = this.properties.getProperty(PROP_DB_TYPE);
        if (dbTypeProperty != null) {
            // Uppercasing lets oracle, Oracle and ORACLE all select ORACLE. An unknown name stops
            // construction with IllegalStateException.
            dbType = JavaUtil.getEnum(DbType.values(), dbTypeProperty.toUpperCase());
            if (dbType == null) {
                throw new IllegalStateException(String.format("Unknown dbType[%s] specified in dbProperties", dbTypeProperty));
            }
            // The lowercased name becomes part of the property keys, e.g. db.type=Oracle makes the
            // URL come from db.connection.oracle.url.
            dbTypeName = dbTypeProperty.toLowerCase();
        }

        String dbPersistMode = this.properties.getProperty(PROP_DB_PERSIST_MODE);
        if (dbPersistMode != null) {
            // valueOf throws IllegalArgumentException for anything other than datastore or group,
            // in any letter case.
            this.dbPersistMode = DbPersistMode.valueOf(dbPersistMode.toUpperCase());
        }

        // Note: if dbType property is specified then the connection properties *must* be dbType specific:
        // e.g. db.connection.<dbTypeName>.<connParam>
        driverClass = getConnProperty(dbTypeName, PARAM_CONN_DRIVER, true);
        url = getConnProperty(dbTypeName, PARAM_CONN_URL, true);
        username = getConnProperty(dbTypeName, PARAM_CONN_USERNAME, true);
        // The password is the only parameter read with nonEmpty false.
        password = getConnProperty(dbTypeName, PARAM_CONN_PASSWORD, false);

        if (dbTypeName == null) {
            // Without db.type, the type comes from substrings of the driver class, e.g.
            // org.postgresql.Driver gives POSTGRESQL.
            dbType = dbTypeFromDriverName(driverClass);
            if (dbType == null) {
                throw new IllegalStateException(String.format("Could not get DbType from driver class - [%s]", driverClass));
            }
        }

        // remove unused (i.e. not this dbType) db.connection properties
        List<String> unusedConnProps = new ArrayList<String>();
        for (String property : this.properties.stringPropertyNames()) {
            // Only db.connection entries whose name starts with db.connection.<dbTypeName> are
            // kept, e.g. with db.type=oracle, db.connection.mysql.url is dropped.
            if (property.startsWith(PROP_DB_CONN_PREFIX) && !property.startsWith(new StringBuilder(PROP_DB_CONN_PREFIX).append(dbTypeName).toString())) {
                unusedConnProps.add(property);
            }
        }
        // Names are collected first and removed in this second loop rather than while iterating
        // the property names.
        for (String unusedConnProp : unusedConnProps) {
            properties.remove(unusedConnProp);
        }

    }

    /**
     * Get the DataSource defined by the DbConfig
     *
     * @return DataSource already established with configured connection and properties
     */
    @JsonIgnore
    public DataSource getDataSource() {
        // With no pool yet, opening and closing one connection through getConnection creates and
        // caches the pool, so the field is set when returned.
        if (dataSource == null) {
            // create dataSource from properties
            Connection con = getConnection();
            try {
                con.close();
            } catch (SQLException e) {
                throw new RuntimeException("Unable to create DataSource", e);
            }
        }
        return dataSource;
    }

    public DbType getDbType() {
        return dbType;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public String getURL() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public DbPersistMode getDbPersistMode() {
        return dbPersistMode;
    }

    public Properties getProperties() {
        // Returns the internal object itself, so dbcp. entries a caller changes here are seen by a
        // pool built later.
        return properties;
    }

    /**
     * Get a connection with the specified properties.
     *
     * @return a database connection
     * @throws RuntimeException if the DataSource cannot be created or cannot connect
     */
    @JsonIgnore
    public Connection getConnection() {
        // Reuses the cached pool when one exists. Otherwise it builds the pool once from defaults,
        // dbcp. overrides and the parsed credentials, then caches it. Any failure, checked or not,
        // is rethrown as RuntimeException.
        try {
            if (dataSource != null) {
                return dataSource.getConnection();
            }

            Properties dbcpProperties = new Properties();

            // Defaults are set before the dbcp. loop so that prefixed properties can replace them,
            // e.g. dbcp.maxActive=20 replaces -1.
            dbcpProperties.setProperty("maxActive", "-1"); //negative means there is no limit
            dbcpProperties.setProperty("maxWait", "60000");
            dbcpProperties.setProperty("defaultAutoCommit", "false");
            dbcpProperties.setProperty("poolPreparedStatements", "true");
            dbcpProperties.setProperty("maxOpenPreparedStatements", "50");
            dbcpProperties.setProperty("accessToUnderlyingConnectionAllowed", "true");

            for (String property : getProperties().stringPropertyNames()) {
                if (property.startsWith("dbcp.")) {
                    // substring(5) strips the five characters of dbcp., so dbcp.maxWait becomes
                    // maxWait.
                    String propName = property.substring(5);
                    dbcpProperties.setProperty(propName, getProperties().getProperty(property));
                }
            }
            // The parsed connection values are set after the loop, so entries such as dbcp.url or
            // dbcp.username cannot replace them.
            dbcpProperties.setProperty("driverClassName", getDriverClass());
            dbcpProperties.setProperty("url", getURL());
            dbcpProperties.setProperty("username", getUsername());
            dbcpProperties.setProperty("password", getPassword());

            if (logger.isDebugEnabled()) {
                logger.debug(JavaUtil.prettyPrint(dbcpProperties, "DBCP Properties:", 3));
            }

            // The pool is cached here, so later getConnection and getDataSource calls reuse it
            // instead of building another.
            dataSource = BasicDataSourceFactory.createDataSource(dbcpProperties);
            return dataSource.getConnection();
        } catch (Exception e) {
            throw new RuntimeException("Unable to create DataSource", e);
        }
    }

    private String getConnProperty(String dbTypeName, String connParam, boolean nonEmpty) {
        String propName;
        if (dbTypeName == null) {
            // if dbTypeName is null then default db connection properties will be used:
            // db.connection.<connParam>
            propName = new StringBuilder(PROP_DB_CONN_PREFIX).append(connParam).toString();
        } else {
            // if dbTypeName has a value then dbType specific db connection properties will be used:
            // db.connection.<dbTypeName>.<connParam>
            propName = new StringBuilder(PROP_DB_CONN_PREFIX).append(dbTypeName).append('.').append(connParam).toString();
        }
        return PropertyUtil.getRequiredProperty(properties, propName, nonEmpty);
    }

    /**
     * Matches exactly after lowercasing and returns null for an unknown name. The DataSource
     * constructor takes null as the cue to try the driver name.
     */
    private static DbType dbTypeFromProductName(String productName) {
        String pName = productName.toLowerCase();
        return dbTypesByProductName.get(pName);
    }

    /**
     * Substrings are checked in a fixed order and the first match wins, e.g.
     * com.ibm.db2.jcc.DB2Driver contains ibm and gives DB2. An unknown name throws instead of
     * returning null.
     */
    private static DbType dbTypeFromDriverName(String driverName) {
        final DbType dbType;

        if (driverName.toLowerCase().contains("oracle")) {
            dbType = DbType.ORACLE;
        } else if (driverName.toLowerCase().contains("sqlserver")) {
            dbType = DbType.SQLSERVER;
        } else if (driverName.toLowerCase().contains("ibm")) {
            dbType = DbType.DB2;
        } else if (driverName.toLowerCase().contains("mysql")) {
            dbType = DbType.MYSQL;
        } else if (driverName.toLowerCase().contains("hsql")) {
            dbType = DbType.HSQLDB;
        } else if (driverName.toLowerCase().contains("postgresql")) {
            dbType = DbType.POSTGRESQL;
        } else {
            throw new RuntimeException("Unable to determine Database Type of driver (unknown or unsupported): " + driverName);
        }
        return dbType;
    }

    @Override
    public String toString() {
        // Prints the stored properties, not the parsed fields, so it shows the set left after
        // pruning.
        return JavaUtil.prettyPrint(properties, "Database Configuration:", 3);
    }

    public String toJson() {
        ObjectMapper mapper = new ObjectMapper();

        try {
            // Serialises only the properties map, whereas toJsonPP serialises this object through
            // its getters, where @JsonIgnore keeps getConnection and getDataSource from being
            // called.
            return mapper.writeValueAsString(properties);
        } catch (IOException e) {
            logger.error("DbConfig JSON conversion error");
            // The exception itself is not logged, and callers receive null instead of an error.
            return null;
        }
    }

    public String toJsonPP() {
        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.defaultPrettyPrintingWriter().writeValueAsString(this);
        } catch (IOException e) {
            logger.error("DbConfig JSON conversion error");
            return null;
        }
    }

}
