/*
 * Rewrites the placeholder tokens in SQL text into the literal that each database type expects,
 * and supplies a per-type connection-check query and current-timestamp query. fixQuery and
 * fixQueries first swap the boolean tokens and then the now token, so one query text can run on
 * every supported type. Each switch covers all seven DbType constants and throws
 * IllegalStateException for any other value.
 */
package com.tibco.pvm.im.db.tools.util;

public class DbQueryUtil {
    //Queries
    public static final String TOKEN_TRUE = "@TRUE@"; //True

    public static final String TOKEN_FALSE = "@FALSE@"; //False

    public static final String TOKEN_NOW = "@NOW@"; //Now()


    private DbQueryUtil() {
        //Empty constructor
    }

    /**
     * Builds a new array of the same length and leaves the input array untouched; an empty array
     * gives an empty array, and a null element fails with NullPointerException in String.replace.
     */
    public static String[] fixQueries(DbType dbType, String[] queries) {
        String[] fixedQueries = new String[queries.length];
        for (int i = 0; i < queries.length; i++) {
            String fixedQuery = replaceBooleanTokens(dbType, queries[i]);
            fixedQueries[i] = replaceNowTokens(dbType, fixedQuery);
        }
        return fixedQueries;
    }


    public static String fixQuery(DbType dbType, String query) {
        String fixedQuery = replaceBooleanTokens(dbType, query);
        return replaceNowTokens(dbType, fixedQuery);
    }

    private static String replaceBooleanTokens(DbType dbType, String query) {
        String newQuery;
        // A null dbType makes the switch throw NullPointerException before any case is tried.
        switch (dbType) {
            case MYSQL:
            case POSTGRESQL:
            case MARIADB:
                newQuery = query
                        .replace(TOKEN_TRUE, "TRUE")
                        .replace(TOKEN_FALSE, "FALSE");
                break;
            // These types get numeric literals rather than boolean keywords, so flags are written
            // as 1 and 0.
            case SQLSERVER:
            case ORACLE:
            case DB2:
                newQuery = query
                        .replace(TOKEN_TRUE, "1")
                        .replace(TOKEN_FALSE, "0");
                break;
            case HSQLDB:
                newQuery = query
                        .replace(TOKEN_TRUE, "true")
                        .replace(TOKEN_FALSE, "false");
                break;
            default:
                throw new IllegalStateException("Unsupported DbType: " + dbType);
        }
        return newQuery;
    }

    /**
     * Only TOKEN_NOW is touched here; the output is the expression itself, with no select around
     * it.
     */
    private static String replaceNowTokens(DbType dbType, String query) {
        String newQuery;
        switch (dbType) {
            case MYSQL:
            case SQLSERVER:
            case POSTGRESQL:
            case MARIADB:
                newQuery = query
                        .replace(TOKEN_NOW, "CURRENT_TIMESTAMP");
                break;
            case ORACLE:
                newQuery = query
                        .replace(TOKEN_NOW, "SYSTIMESTAMP");
                break;
            case HSQLDB:
                newQuery = query
                        .replace(TOKEN_NOW, "NOW()");
                break;
            case DB2:
                newQuery = query
                        .replace(TOKEN_NOW, "CURRENT TIMESTAMP");
                break;
            default:
                throw new IllegalStateException("Unsupported DbType: " + dbType);
        }
        return newQuery;
    }

    /**
     * The query only has to run without error, so each type gets the cheapest select its dialect
     * accepts; some dialects need a FROM clause.
     */
    public static String getValidateConnectionQuery(DbType dbType) {
        String validateQuery;
        switch (dbType) {
            case MYSQL:
            case SQLSERVER:
            case POSTGRESQL:
            case MARIADB:
                validateQuery = "select 1";
                break;
            case ORACLE:
                validateQuery = "select 1 from DUAL";
                break;
            case HSQLDB:
                validateQuery = "select 1 from INFORMATION_SCHEMA.SYSTEM_USERS";
                break;
            case DB2:
                validateQuery = "select 1 from SYSIBM.SYSDUMMY1";
                break;
            default:
                throw new IllegalStateException("Unsupported DbType: " + dbType);
        }
        return validateQuery;
    }

    /**
     * Unlike the now token, these are complete statements that return the server's current
     * timestamp as one row.
     */
    public static String getTimestampQuery(DbType dbType) {
        String timestampQuery;
        switch (dbType) {
            case MYSQL:
            case SQLSERVER:
            case POSTGRESQL:
            case MARIADB:
                timestampQuery = "select CURRENT_TIMESTAMP";
                break;
            case ORACLE:
                timestampQuery = "select SYSTIMESTAMP from DUAL";
                break;
            case HSQLDB:
                timestampQuery = "values (CURRENT_TIMESTAMP)";
                break;
            case DB2:
                timestampQuery = "select current timestamp from sysibm.sysdummy1";
                break;
            default:
                throw new IllegalStateException("Unsupported DbType: " + dbType);
        }
        return timestampQuery;
    }
}
