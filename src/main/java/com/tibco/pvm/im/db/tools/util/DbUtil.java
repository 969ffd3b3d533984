/*
 * Checks that a JDBC data source can be reached and works out which supported database sits behind
 * it. The type is found from the product name in the connection metadata, with a fallback to the
 * driver name. The server, driver and JDBC versions are then compared against the per-type
 * minimums in dbInfoByType. The connection checks use DbQueryUtil's validation query, and
 * checkDataSource retries that check with a wait between attempts. Every method that opens its own
 * connection closes it again and ignores any error from close.
 */
package com.tibco.pvm.im.db.tools.util;

import com.tibco.pvm.im.db.tools.exceptions.DbSystemException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;

public class DbUtil {

    /**
     * These names are lowercased and must equal the metadata product name exactly, ignoring case;
     * a name that only contains one of them does not match.
     */
    private static final String DB2_PRODUCT_NAME = "DB2";
    private static final String HSQLDB_PRODUCT_NAME = "HSQL Database Engine";
    private static final String MYSQL_PRODUCT_NAME = "MySQL";
    private static final String ORACLE_PRODUCT_NAME = "Oracle";
    private static final String POSTGRESQL_PRODUCT_NAME = "PostgreSQL";
    private static final String SQLSERVER_PRODUCT_NAME = "Microsoft SQL Server";

    /**
     * Minimum versions a database must meet: server major.minor, driver major.minor, and JDBC
     * major.
     */
    private static class DbInfo {
        final int minMajorVersion;
        final int minMinorVersion;
        final int driverMinMajorVersion;
        final int driverMinMinorVersion;
        final int minJdbcVersion;

        private DbInfo(int dbMajorVersion, int dbMinorVersion, int drMajorVersion, int drMinorVersion, int jdbcVersion) {
            this.minMajorVersion = dbMajorVersion;
            this.minMinorVersion = dbMinorVersion;
            this.driverMinMajorVersion = drMajorVersion;
            this.driverMinMinorVersion = drMinorVersion;
            this.minJdbcVersion = jdbcVersion;
        }
    }

    private static final Map<String, DbType> productNameToDbType = new HashMap<String, DbType>(6);

    /**
     * Has no MARIADB entry, so a lookup for that type returns null.
     */
    static Map<DbType, DbInfo> dbInfoByType = new EnumMap<DbType, DbInfo>(DbType.class);

    static {
        //Minimum supported versions
        dbInfoByType.put(DbType.DB2, new DbInfo(9, 7, 4, 12, 4));
        dbInfoByType.put(DbType.HSQLDB, new DbInfo(2, 2, 2, 2, 4));
        dbInfoByType.put(DbType.MYSQL, new DbInfo(5, 5, 5, 1, 4));
        dbInfoByType.put(DbType.ORACLE, new DbInfo(11, 2, 11, 2, 4));
        dbInfoByType.put(DbType.POSTGRESQL, new DbInfo(9, 2, 9, 2, 4));
        // SQL Server's minimum minor version is 50, so a server reporting 10.0 fails the check
        // while 10.50 or 11.0 passes.
        dbInfoByType.put(DbType.SQLSERVER, new DbInfo(10, 50, 3, 0, 4));

        //Product name to Product type
        productNameToDbType.put(DB2_PRODUCT_NAME.toLowerCase(), DbType.DB2);
        productNameToDbType.put(HSQLDB_PRODUCT_NAME.toLowerCase(), DbType.HSQLDB);
        productNameToDbType.put(MYSQL_PRODUCT_NAME.toLowerCase(), DbType.MYSQL);
        productNameToDbType.put(ORACLE_PRODUCT_NAME.toLowerCase(), DbType.ORACLE);
        productNameToDbType.put(POSTGRESQL_PRODUCT_NAME.toLowerCase(), DbType.POSTGRESQL);
        productNameToDbType.put(SQLSERVER_PRODUCT_NAME.toLowerCase(), DbType.SQLSERVER);
    }

    private DbUtil() {
        //Empty constructor
    }

    /**
     * Opens a connection and reads the server major version, so that the round trip really
     * happens. Any Throwable is kept and the connection is closed first; the failure is then
     * thrown as a DbSystemException that carries the original as its cause.
     */
    public static void validateDataSourceAccess(DataSource dataSource) {
        Throwable ex = null;
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            // The value is discarded; the call only proves that metadata can be read over the new
            // connection.
            metaData.getDatabaseMajorVersion();
        } catch (Throwable e) {
            ex = e;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable e) {
                    //Nothing we can do
                }
            }
        }

        if (ex != null) {
            throw new DbSystemException(100100, null, ex);
        }
    }

    /**
     * Checks if the provided Connection is still valid.
     *
     * @param connection The connection to check
     * @param dbType     The DatabaseType to use
     * @return true if the Connection is valid, false if it can no longer be used
     */
    public static boolean isConnectionValid(Connection connection, DbType dbType) {
        if (connection == null) {
            return false;
        }
        // This sits outside the try, so an unsupported or null dbType is thrown to the caller
        // instead of being reported as false.
        String validationQuery = DbQueryUtil.getValidateConnectionQuery(dbType);
        Statement query = null;
        ResultSet rs = null;
        try {
            query = connection.createStatement();
            // Success only means the statement ran without an exception; the rows are never read.
            rs = query.executeQuery(validationQuery);
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            if (query != null) {
                try {
                    query.close();
                } catch (Throwable e) {
                    //Nothing we can do
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (Throwable e) {
                    //Nothing we can do
                }
            }
        }
    }


    /**
     * Makes retryCount + 1 attempts, for example three when retryCount is 2, and returns true at
     * the first connection that passes isConnectionValid. Errors from getConnection are swallowed,
     * so an unreachable source simply counts as a failed attempt.
     */
    public static boolean checkDataSource(DataSource dataSource,
                                          DbType dbType,
                                          int retryCount,
                                          long retryWait)
    {
        boolean available = false;
        for (int i = 0; i <= retryCount; i++) {
            Connection connection = null;
            try {
                connection = dataSource.getConnection();
                boolean isValid = isConnectionValid(connection, dbType);
                if (isValid) {
                    available = true;
                    // The break skips the sleep below, so a success returns right away.
                    break;
                }
            } catch (Throwable e) {
                //Don't do anything
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Throwable ex) {
                        //Don't do anything
                    }
                }
            }

            //
            // Wait before retrying
            //
            try {
                // Reached after every failed attempt, including the last, so a total failure waits
                // (retryCount + 1) * retryWait ms. An interrupt restores the thread's interrupt
                // flag and stops the loop.
                Thread.sleep(retryWait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        return available;
    }

    /**
     * Check whether current DB meets certain criteria.
     *
     * @param dataSource DataSource to use for validating database
     * @return true if the database satisfies described criteria, false if not
     */
    public static boolean validateDB(DataSource dataSource, Logger logger) {
        // Delegates to the Connection overload; only a failure in getConnection is wrapped here,
        // and the connection is closed whatever the outcome.
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            return validateDB(connection, logger);
        } catch (SQLException e) {
            throw new RuntimeException("Unable to validate database", e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    //Do nothing
                }
            }
        }
    }

    /**
     * Never returns null: an unmatched product name falls back to the driver name, and that lookup
     * throws when nothing matches. A null product name fails with NullPointerException in the
     * lowercase step.
     */
    public static DbType getDbType(Connection connection) {
        try {
            DatabaseMetaData metaData = connection.getMetaData();

            //Determine Database type
            DbType dbType = findDbTypeByProductName(metaData.getDatabaseProductName());
            if (dbType == null) {
                //Try the driver name
                dbType = findDbTypeByDriverName(metaData.getDriverName());
            }
            return dbType;
        } catch (SQLException ex) {
            throw new RuntimeException("Unable to determine Database Type", ex);
        }
    }

    /**
     * Check whether current DB meets certain criteria.
     *
     * @param connection Connection to use for validating database
     * @return true if the database satisfies described criteria, false if not
     * @throws SQLException
     */
    public static boolean validateDB(Connection connection, Logger logger)
            throws SQLException
    {
        try {

            DbType dbType = getDbType(connection);
            // This is null for a type with no entry in dbInfoByType.
            DbInfo dbInfo = dbInfoByType.get(dbType);

            DatabaseMetaData metaData = connection.getMetaData();
            String dbName = metaData.getDatabaseProductName();
            int dbMajorVersion = metaData.getDatabaseMajorVersion();
            int dbMinorVersion = metaData.getDatabaseMinorVersion();

            String drName = metaData.getDriverName();
            int drMajorVersion = metaData.getDriverMajorVersion();
            int drMinorVersion = metaData.getDriverMinorVersion();

            int jdbcVersion = metaData.getJDBCMajorVersion();

            //Check database version
            if (dbMajorVersion < dbInfo.minMajorVersion
                    || (dbMajorVersion == dbInfo.minMajorVersion
                    && dbMinorVersion < dbInfo.minMinorVersion))
            {
                // Versions are compared as major first, then minor only when the majors are equal.
                // For a minimum of 9.2, a server at 9.1 fails and one at 10.0 passes.
                logger.warn(String.format("Unsupported db[%s] version: %s.%s",
                        dbName,
                        dbMajorVersion,
                        dbMinorVersion));
                return false;
            }

            //Check driver version
            if (drMajorVersion < dbInfo.driverMinMajorVersion
                    || (drMajorVersion == dbInfo.driverMinMajorVersion
                    && drMinorVersion < dbInfo.driverMinMinorVersion))
            {
                // Same major-then-minor rule, applied to the driver version.
                logger.warn(String.format("Unsupported driver[%s] version: %s.%s",
                        drName,
                        drMajorVersion,
                        drMinorVersion));
                return false;
            }

            //Check JDBC version
            if (jdbcVersion < dbInfo.minJdbcVersion) {
                // Every entry in dbInfoByType sets the JDBC minimum to 4.
                logger.warn("Unsupported JDBC Version: " + jdbcVersion);
                return false;
            }

            return true;
        } catch (SQLException e) {
            // Checked SQLExceptions from the metadata calls are turned into unchecked exceptions,
            // even though the method declares SQLException.
            throw new RuntimeException("Unable to validate database", e);
        }
    }

    private static DbType findDbTypeByProductName(String productName) {
        String pName = productName.toLowerCase();
        return productNameToDbType.get(pName);
    }

    /**
     * Substrings are tested in a fixed order and the first hit wins, so a driver name containing
     * both "oracle" and "mysql" maps to ORACLE. Example: "Microsoft JDBC Driver for SQL Server"
     * contains "sql server" and maps to SQLSERVER. No branch returns MARIADB.
     */
    private static DbType findDbTypeByDriverName(String driverName) {
        if (driverName.toLowerCase().contains("oracle")) {
            return DbType.ORACLE;
        } else if (driverName.toLowerCase().contains("sql server")) {
            return DbType.SQLSERVER;
        } else if (driverName.toLowerCase().contains("ibm")) {
            return DbType.DB2;
        } else if (driverName.toLowerCase().contains("mysql")) {
            return DbType.MYSQL;
        } else if (driverName.toLowerCase().contains("hsql")) {
            return DbType.HSQLDB;
        } else if (driverName.toLowerCase().contains("postgresql")) {
            return DbType.POSTGRESQL;
        } else {
            throw new RuntimeException("Unable to determine Database Type of driver (unknown or unsupported): " + driverName);
        }
    }
}
