package com.tibco.pvm.im.db.util;

import com.tibco.pvm.util.PmDbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads, locks and updates per-table version numbers in PE_TABLE_VERSION. Callers pass a
 * connection with an open transaction.
 */
public class ImDbTableVersionUtil {

    private static final int LOCK_VERSION_QUERY_INDEX = 0;
    private static final int SELECT_VERSION_QUERY_INDEX = 1;
    private static final int UPDATE_VERSION_QUERY_INDEX = 2;

    private final String[] queries;

    public ImDbTableVersionUtil(PmDbType dbType) {
        // Throws IllegalStateException for a database type with no lock syntax below, so such a
        // type fails at construction.
        this.queries = buildQueries(dbType);
    }

    /**
     * returns the table version for tableName
     * @param con a valid DB connection with an active transaction
     * @param tableName tableName to get the version from
     * @return table version of the table name specified or throws RuntimeException if table was not found
     * @throws SQLException
     */
    public long getVersion(Connection con, String tableName) throws SQLException {
        PreparedStatement query = null;
        ResultSet rs = null;
        // Never returned: a missing row throws instead.
        int version = -1;
        try {
            query = con.prepareStatement(queries[SELECT_VERSION_QUERY_INDEX]);
            query.setString(1, tableName);
            rs = query.executeQuery();
            // A missing row is a RuntimeException, not an SQLException.
            if (rs.next()) {
                version = rs.getInt(1);
            } else {
                //version number must exist
                throw new RuntimeException(String.format("Table version not found for Table[%s]", tableName));
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {}
            }
            if (query != null) {
                try {
                    query.close();
                } catch (Exception e) {}
            }
        }
        return version;
    }

    /**
     *
     * @param con a valid DB connection with an active transaction
     * @param tableName table name to lock and get the version from
     * @return version for a locked tableName or throws RuntimeException if table was not found
     * @throws SQLException
     */
    public long lockAndGetVersion(Connection con, String tableName) throws SQLException {
        PreparedStatement query = null;
        ResultSet rs = null;
        // -1 is never returned; a missing row throws.
        long version = -1L;
        try {
            query = con.prepareStatement(queries[LOCK_VERSION_QUERY_INDEX]);
            query.setString(1, tableName);
            // The returned row stays locked until the transaction on con commits or rolls back.
            // Read, update and commit must share that transaction for the lock to guard the
            // change.
            rs = query.executeQuery();
            if (rs.next()) {
                version = rs.getLong(1);
            } else {
                //version number must exist
                throw new RuntimeException(String.format("Table version not found for Table[%s]", tableName));
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {}
            }
            if (query != null) {
                try {
                    query.close();
                } catch (Exception e) {}
            }
        }
        return version;
    }

    /**
     *
     * @param con a valid DB connection with an active transaction
     * @param tableName table name to update the version for
     * @param newVersion new value for tableName version
     * @throws SQLException
     */
    public void updateVersion(Connection con, String tableName, long newVersion) throws SQLException {
        PreparedStatement query = null;
        try {
            query = con.prepareStatement(queries[UPDATE_VERSION_QUERY_INDEX]);
            query.setLong(1, newVersion);
            query.setString(2, tableName);
            // If no row matches tableName, nothing is updated and no error is raised.
            query.executeUpdate();
        } finally {
            if (query != null) {
                try {
                    query.close();
                } catch (Exception e) {}
            }
        }
    }

    private static String[] buildQueries(PmDbType dbType) {

        String[] queries = new String[3];

        queries[UPDATE_VERSION_QUERY_INDEX] = "update PE_TABLE_VERSION SET VERSION = ? where TABLE_NAME = ?";
        queries[SELECT_VERSION_QUERY_INDEX] = "select VERSION from PE_TABLE_VERSION where TABLE_NAME = ?";

        // Only the locking select varies by database; the update and the plain select are shared.
        switch (dbType) {
            case MYSQL:
            case HSQLDB:
            case POSTGRESQL:
            case DB2:
            case MARIADB: {
                queries[LOCK_VERSION_QUERY_INDEX] = "select VERSION from PE_TABLE_VERSION where TABLE_NAME = ? for update";
                break;
            }
            case SQLSERVER: {
                // UPDLOCK alone here, while the id allocator also adds ROWLOCK and HOLDLOCK.
                queries[LOCK_VERSION_QUERY_INDEX] = "select VERSION from PE_TABLE_VERSION with (UPDLOCK) where TABLE_NAME = ?";
                break;
            }
            case ORACLE: {
                queries[LOCK_VERSION_QUERY_INDEX] = "select VERSION from PE_TABLE_VERSION where TABLE_NAME = ? for update of VERSION";
                break;
            }
            default: {
                throw new IllegalStateException("Unsupported DbType: " + dbType);
            }
        }

        return queries;
    }
}
