package com.tibco.pvm.infra.util.db;

import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.system.util.exceptions.PmSystemException;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.db.PmDbUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;

public class IpmDbUtil {
    /**
     * Minimum supported versions per database type; validateDB reads its entry without a null
     * check, so a type with no entry here fails there with a NullPointerException.
     */
    static Map<PmDbType, DbInfo> dbInfoByType = new EnumMap<>(PmDbType.class);

    static {
        // Arguments are minimum database major and minor, driver major and minor, then JDBC major
        // version, in that order.
        dbInfoByType.put(PmDbType.DB2, new DbInfo(9, 7, 4, 12, 4));
        dbInfoByType.put(PmDbType.HSQLDB, new DbInfo(2, 2, 2, 2, 4));
        dbInfoByType.put(PmDbType.MYSQL, new DbInfo(5, 5, 5, 1, 4));
        dbInfoByType.put(PmDbType.MARIADB, new DbInfo(10, 3, 3, 0, 4));
        dbInfoByType.put(PmDbType.ORACLE, new DbInfo(11, 2, 11, 2, 4));
        dbInfoByType.put(PmDbType.POSTGRESQL, new DbInfo(9, 2, 9, 2, 4));
        dbInfoByType.put(PmDbType.SQLSERVER, new DbInfo(10, 50, 3, 0, 4));
    }

    /**
     * Holds one database's minimum versions; a version passes when its major is greater, or its
     * major is equal and its minor is at least the minimum.
     */
    private static class DbInfo {
        final int minDbMajorVersion;
        final int minDbMinorVersion;
        final int minDrMajorVersion;
        final int minDrMinorVersion;
        final int minJdbcVersion;

        DbInfo(int dbMajorVersion, int dbMinorVersion, int drMajorVersion, int drMinorVersion, int jdbcVersion) {
            minDbMajorVersion = dbMajorVersion;
            minDbMinorVersion = dbMinorVersion;
            minDrMajorVersion = drMajorVersion;
            minDrMinorVersion = drMinorVersion;
            minJdbcVersion = jdbcVersion;
        }
    }

    private IpmDbUtil() {
    }

    /**
     * Throws PmSystemException 100120 if a connection cannot be opened or its metadata cannot be
     * read, wrapping the cause; the connection is always closed.
     */
    public static void validateDataSourceAccess(DataSource dataSource) {
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            // The result is discarded; the call only proves that the connection can reach the
            // server.
            metaData.getDatabaseMajorVersion();
        } catch (Throwable t) {
            throw new PmSystemException(100120, null, t);
        } finally {
            if (connection != null)
                try {connection.close();} catch (Throwable ig) {}
        }
    }

    /**
     * Returns false for a null connection and for any failure of the validation query; it never
     * throws. The connection itself is left open.
     */
    public static boolean isConnectionValid(Connection connection, PmDbType dbType) {
        boolean valid = false;
        if (connection == null)
            return valid;
        String validationQuery = IpmDbQueryUtil.getValidateConnectionQuery(dbType);
        Statement query = null;
        ResultSet rs = null;
        try {
            query = connection.createStatement();
            // Only running the query matters; the returned rows are never read.
            rs = query.executeQuery(validationQuery);

            /* The query ran without error, so the connection is usable */
            valid = true;
        } catch (Throwable t) {
            /* Nothing to do here */
        } finally {
            // The statement is closed before its result set; each close swallows its own failure,
            // so one cannot keep the other from running.
            if (query != null)
                try {query.close();} catch (Throwable ignore){ /* nothing to do here either */}
            if (rs != null)
                try {rs.close();} catch (Throwable ignore){ /* nothing to do here either */}
        }
        return valid;
    }

    /**
     * Makes up to retryCount + 1 attempts to open and validate a connection, sleeping retryWait ms
     * after each failed attempt. For example, retryCount 2 and retryWait 500 give three attempts
     * and up to 1.5 s of sleep.
     */
    public static boolean checkDataSource(final DataSource dataSource, final PmDbType dbType,
            final int retryCount, final long retryWait) {
        boolean available = false;
        // A negative retryCount makes no attempt and returns false.
        for (int retry = 0; retry <= retryCount; retry++) {
            Connection connection = null;
            try {
                connection = dataSource.getConnection();
                boolean isValid = isConnectionValid(connection, dbType);
                if (isValid) {
                    available = true;
                    break;
                }
            } catch (Throwable t) {
                /* Nothing to do here */
            } finally {
                if (connection != null)
                    try {connection.close();} catch (Throwable ignore){ /* nothing to do here either */}
            }

            try {
                // The sleep also follows the last failed attempt, so a fully failed check waits
                // once more before returning. An interrupt restores the thread's interrupt flag
                // and stops the loop.
                Thread.sleep(retryWait);
            } catch (InterruptedException ig) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return available;
    }

    /** returns false if version not supported
     *  throws Runtime Exception if error executing */
    public static boolean validateDB(DataSource dataSource, Logger logger) {
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            return validateDB(connection, logger);
        } catch (SQLException e) {
            throw new RuntimeException("Unable to validate database", e);
        } finally {
            if (connection != null) {
                try { connection.close(); } catch (Exception ignore) { }
            }
        }
    }

    /**
     * Checks in order the database version, the driver version and the JDBC major version, and
     * returns false with a warning at the first one below its minimum. Metadata failures become a
     * RuntimeException even though SQLException is declared.
     */
    public static boolean validateDB(Connection connection, Logger logger) throws SQLException {
        try {
            /* Get DB Info */
            PmDbType dbType = PmDbUtil.getDbType(connection);
            DbInfo dbInfo = dbInfoByType.get(dbType);

            /* Get metadata */
            DatabaseMetaData metaData = connection.getMetaData();

            /* db product name and version */
            String dbName = metaData.getDatabaseProductName();
            int dbMajorVersion = metaData.getDatabaseMajorVersion();
            int dbMinorVersion = metaData.getDatabaseMinorVersion();

            /* driver name and version */
            String drName = metaData.getDriverName();
            int drMajorVersion = metaData.getDriverMajorVersion();
            int drMinorVersion = metaData.getDriverMinorVersion();

            /* jdbc version */
            int jdbcVersion = metaData.getJDBCMajorVersion();

            // Compares major version first and the minor only when majors are equal. For example,
            // Oracle 11.1 fails the 11.2 minimum, while 12.0 passes.
            if (dbMajorVersion < dbInfo.minDbMajorVersion
                    || (dbMajorVersion == dbInfo.minDbMajorVersion && dbMinorVersion < dbInfo.minDbMinorVersion)) {
                logger.warn(String.format("Unsupported db[%s] version: %s.%s", dbName, dbMajorVersion, dbMinorVersion));
                return false;
            }

            if (drMajorVersion < dbInfo.minDrMajorVersion
                    || (drMajorVersion == dbInfo.minDrMajorVersion && drMinorVersion < dbInfo.minDrMinorVersion)) {
                logger.warn(String.format("Unsupported driver[%s] version: %s.%s", drName, drMajorVersion, drMinorVersion));
                return false;
            }

            // Only the JDBC major version is checked; the minor is not read.
            if (jdbcVersion < dbInfo.minJdbcVersion) {
                logger.warn("Unsupported JDBC Version: "+jdbcVersion);
                return false;
            }

            return true;
        } catch (SQLException e) {
            throw new RuntimeException("Unable to validate database", e);
        }
    }

    /**
     * Runs a delete block repeatedly in batches until a batch deletes fewer than batchSize rows
     * or batchCount batches have run.
     *
     * @param runner Block runner for the database we are deleting from
     * @param deleteBlock Block that performs one batch of deletes and returns the number of rows deleted
     * @param batchCount Maximum number of batches to run, -1 for no limit
     * @param batchSize Number of deletes to perform in a single batch.
     */
    public static void bulkDelete(IpmDbBlockRunner runner, IpmDbBlock<Integer> deleteBlock, int batchCount, int batchSize) {
        // -1 means no batch limit. Any other value up to 0 runs no batch at all.
        if (batchCount == -1) {
            // Seeding with batchSize makes the loop body run at least once.
            int deleted = batchSize;
            // The loop stops only on a batch that is not exactly batchSize. A block that returns
            // more than batchSize also ends it.
            while (deleted == batchSize) {
                Integer del = runner.run(deleteBlock);
                // A null result, which includes a block that did not commit, counts as zero rows
                // and ends the loop.
                deleted = del == null ? 0 : del;
            }
        } else {
            for (int i = 0; i < batchCount; i++) {
                Integer del = runner.run(deleteBlock);
                int deleted = del == null ? 0 : del;
                if (deleted < batchSize)
                    break; // we're done
            }
        }
    }
}
