/*
 * Turns SQL templates into vendor-specific text for the listed database types, and builds a few
 * fixed queries. Templates carry @TRUE@, @FALSE@ and @NOW@ placeholders; fixQuery and fixQueries
 * replace the boolean tokens first and then the timestamp token. Any database type outside the
 * listed switch cases makes these methods throw IllegalStateException.
 */
package com.tibco.pvm.im.db.util.jdbc;

import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.support.PmJavaUtil;

/**
 * A class useful for manipulating SQL queries to be database-agnostic.
 * Placeholder tokens in the queries are replaced with the db vendor-specific
 * strings.
 */
public class ImDbJdbcQueryUtil {
    // these strings are tokens meant to be replaced with db-specific keywords
    public static final String TOKEN_TRUE = "@TRUE@";
    public static final String TOKEN_FALSE = "@FALSE@";
    public static final String TOKEN_NOW = "@NOW@";

    /**
     * Not instantiable; all members are static.
     */
    private ImDbJdbcQueryUtil() {
    }

    /**
     * Creates the formatted queries from a set of given templates
     */

    public static String[] fixQueries(PmDbType dbType, String[] queries) {
        // The output array matches the input's length and order; an empty input yields an empty
        // array.
        String[] fixedQueries = new String[queries.length];
        for (int i = 0; i < queries.length; i++) {
            // For MYSQL, "where active = @TRUE@ and ts < @NOW@" becomes "where active = TRUE and
            // ts < CURRENT_TIMESTAMP".
            String fixedQuery = replaceBooleanTokens(dbType, queries[i]);
            fixedQueries[i] = replaceNowTokens(dbType, fixedQuery);
        }
        return fixedQueries;
    }

    /**
     * Creates the formatted query from a given template
     */

    public static String fixQuery(PmDbType dbType, String query) {
        String fixedQuery = replaceBooleanTokens(dbType, query);
        fixedQuery = replaceNowTokens(dbType, fixedQuery);
        return fixedQuery;
    }

    /**
     * String.replace swaps every occurrence literally, not as a regex. MySQL, PostgreSQL and
     * MariaDB get TRUE/FALSE keywords; SQL Server, Oracle and DB2 get the numerals 1 and 0; HSQLDB
     * gets lowercase true/false.
     */
    private static String replaceBooleanTokens(PmDbType dbType, String query) {
        String newQuery;
        switch (dbType) {
            case MYSQL:
            case POSTGRESQL:
            case MARIADB:
                newQuery = query.replace(ImDbJdbcQueryUtil.TOKEN_TRUE, "TRUE")
                        .replace(ImDbJdbcQueryUtil.TOKEN_FALSE, "FALSE");
                break;
            case SQLSERVER:
            case ORACLE:
            case DB2:
                newQuery = query.replace(ImDbJdbcQueryUtil.TOKEN_TRUE, "1")
                        .replace(ImDbJdbcQueryUtil.TOKEN_FALSE, "0");
                break;
            case HSQLDB:
                newQuery = query.replace(ImDbJdbcQueryUtil.TOKEN_TRUE, "true")
                        .replace(ImDbJdbcQueryUtil.TOKEN_FALSE, "false");
                break;
            default:
                throw new IllegalStateException("Unsupported DbType: " + dbType);
        }
        return newQuery;
    }

    /**
     * DB2 needs the two-word CURRENT TIMESTAMP, Oracle SYSTIMESTAMP and HSQLDB NOW(); the rest
     * share CURRENT_TIMESTAMP.
     */
    private static String replaceNowTokens(PmDbType dbType, String query) {
        String newQuery;
        switch (dbType) {
            case MYSQL:
            case SQLSERVER:
            case POSTGRESQL:
            case MARIADB:
                newQuery = query.replace(ImDbJdbcQueryUtil.TOKEN_NOW, "CURRENT_TIMESTAMP");
                break;
            case ORACLE:
                newQuery = query.replace(ImDbJdbcQueryUtil.TOKEN_NOW, "SYSTIMESTAMP");
                break;
            case HSQLDB:
                newQuery = query.replace(ImDbJdbcQueryUtil.TOKEN_NOW, "NOW()");
                break;
            case DB2:
                newQuery = query.replace(ImDbJdbcQueryUtil.TOKEN_NOW, "CURRENT TIMESTAMP");
                break;
            default:
                throw new IllegalStateException("Unsupported DbType: " + dbType);
        }
        return newQuery;
    }

    /**
     * A one-row probe query: Oracle, DB2 and HSQLDB need a FROM clause, so each names DUAL or a
     * system table.
     */
    public static String getValidateConnectionQuery(PmDbType dbType) {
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
     * Returns the database's current timestamp as a single-row query; HSQLDB uses a VALUES
     * statement instead of a select.
     */
    public static String getTimestampQuery(PmDbType dbType) {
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


    public static String getExistQuery(PmDbType dbType, String tableName, String ... keyNames) {
        // keyNames must be non-empty because the first key opens the where clause without a
        // leading "and".
        PmJavaUtil.nonEmptyParam(keyNames, "keyNames");
        StringBuilder sb = new StringBuilder();
        // SQL Server limits rows in the select list with top, whereas the others add a row limit
        // after the where clause below.
        if (dbType == PmDbType.SQLSERVER) {
            sb.append("select top 1 1 from ");
        } else {
            sb.append("select 1 from ");
        }

        sb.append(tableName).append(" where ").append(keyNames[0]).append(" = ?");
        // Example: getExistQuery(ORACLE, "T", "A", "B") gives "select 1 from T where A = ? and B =
        // ? and ROWNUM <= 1", with one parameter per key in order.
        for (int i = 1; i < keyNames.length; ++i) {
            String keyName = keyNames[i];
            sb.append(" and ").append(keyName).append(" = ?");
        }

        switch (dbType) {
            case MYSQL:
            case HSQLDB:
            case POSTGRESQL:
            case MARIADB:
                sb.append(" limit 1");
                break;
            case ORACLE:
                sb.append(" and ROWNUM <= 1");
                break;
            case DB2:
                sb.append(" fetch first 1 rows only");
                break;
            case SQLSERVER:
                // row limit already given by "top 1"
                break;
            default:
                throw new IllegalStateException("Unsupported DbType: " + dbType);
        }

        // The caller binds values in keyNames order; table and column names are concatenated as
        // given.
        return sb.toString();
    }
}
