package com.tibco.pvm.util.db;

import com.tibco.pvm.util.PmDbType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Static JDBC helpers: detect the PmDbType of a database and describe it.
 */
public class PmDbUtil {

    private PmDbUtil() {
        // no need to instantiate this utility class
    }

    /**
     * Opens a connection only to read the database product name; the connection is always closed.
     */
    public static PmDbType getDbType(DataSource dataSource) {
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            return getDbType(connection);
        } catch (SQLException e) {
            throw new RuntimeException("Unable to determine database type", e);
        } finally {
            if (connection != null) {
                try { connection.close(); } catch (Exception ignore) { }
            }
        }
    }

    /**
     * Maps the product name of the database metadata to a PmDbType. The connection is left open.
     * A product that matches no type throws IllegalStateException.
     */
    public static PmDbType getDbType(Connection connection) throws SQLException {
        String productName = connection.getMetaData().getDatabaseProductName();
        String name = productName.toLowerCase();
        // MariaDB is tested before MySQL, whose name it may contain.
        if (name.contains("mariadb"))
            return PmDbType.MARIADB;
        if (name.contains("mysql"))
            return PmDbType.MYSQL;
        if (name.contains("sql server"))
            return PmDbType.SQLSERVER;
        if (name.contains("oracle"))
            return PmDbType.ORACLE;
        if (name.contains("hsql"))
            return PmDbType.HSQLDB;
        if (name.contains("postgresql"))
            return PmDbType.POSTGRESQL;
        // DB2 names carry the platform, e.g. "DB2/LINUXX8664".
        if (name.startsWith("db2"))
            return PmDbType.DB2;
        throw new IllegalStateException(String.format("Unsupported database[%s]", productName));
    }

    /**
     * Database and driver details read from the metadata, for display.
     */
    public static Map<String, Object> getDatabaseInfo(DataSource dataSource) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            info.put("Database Product Name", metaData.getDatabaseProductName());
            info.put("Database Product Version", metaData.getDatabaseProductVersion());
            info.put("Driver Name", metaData.getDriverName());
            info.put("Driver Version", metaData.getDriverVersion());
            info.put("JDBC Version", metaData.getJDBCMajorVersion() + "." + metaData.getJDBCMinorVersion());
            info.put("URL", metaData.getURL());
            info.put("User Name", metaData.getUserName());
        } catch (SQLException e) {
            throw new RuntimeException("Unable to read database information", e);
        } finally {
            if (connection != null) {
                try { connection.close(); } catch (Exception ignore) { }
            }
        }
        return info;
    }
}
