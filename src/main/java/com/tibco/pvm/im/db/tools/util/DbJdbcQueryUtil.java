package com.tibco.pvm.im.db.tools.util;

public class DbJdbcQueryUtil {

    public static final String TOKEN_TRUE = "@TRUE@";
    public static final String TOKEN_FALSE = "@FALSE@";
    public static final String TOKEN_NOW = "@NOW@";

    private DbJdbcQueryUtil() {
    }

    /**
     * Updates a query by replacing:
     * Boolean short-hands like @TRUE@ with the database specific boolean value
     * Time short-hands like @NOW@ with the database specific current time specification
     *
     * @param dbType database type
     * @param queries array of queries to fix
     * @return array of fixed queries
     */
    public static String[] fixQueries(DbType dbType, String[] queries) {
        // Returns a new array and leaves the input untouched; each element must be non-null.
        String[] fixedQueries = new String[queries.length];
        for (int i = 0; i < queries.length; i++) {
            // String.replace swaps every literal occurrence, with no regex. For example "ACTIVE =
            // @TRUE@" becomes "ACTIVE = 1" on Oracle.
            String fixedQuery = replaceBooleanTokens(dbType, queries[i]);
            fixedQueries[i] = replaceNowTokens(dbType, fixedQuery);
        }
        return fixedQueries;
    }

    /**
     * Updates a query by replacing:
     * Boolean short-hands like @TRUE@ with the database specific boolean value
     * Time short-hands like @NOW@ with the database specific current time specification
     *
     * @param dbType database type
     * @param query query to fix
     * @return fixed query
     */
    public static String fixQuery(DbType dbType, String query) {
        String fixedQuery = replaceBooleanTokens(dbType, query);
        return replaceNowTokens(dbType, fixedQuery);
    }

    private static String replaceBooleanTokens(DbType dbType, String query) {
        String newQuery;
        switch (dbType) {
        case MYSQL:
        case POSTGRESQL:
        case MARIADB:
            // These types accept boolean literals; the types in the next case compare against 1
            // and 0.
            newQuery = query.replace(TOKEN_TRUE, "TRUE").replace(TOKEN_FALSE, "FALSE");
            break;
        case SQLSERVER:
        case ORACLE:
        case DB2:
            newQuery = query.replace(TOKEN_TRUE, "1").replace(TOKEN_FALSE, "0");
            break;
        case HSQLDB:
            newQuery = query.replace(TOKEN_TRUE, "true").replace(TOKEN_FALSE, "false");
            break;
        default:
            throw new IllegalStateException("Unsupported DbType: " + dbType);
        }
        return newQuery;
    }

    private static String replaceNowTokens(DbType dbType, String query) {
        String newQuery;
        switch (dbType) {
        case MYSQL:
        case SQLSERVER:
        case POSTGRESQL:
        case MARIADB:
            newQuery = query.replace(TOKEN_NOW, "CURRENT_TIMESTAMP");
            break;
        case ORACLE:
            newQuery = query.replace(TOKEN_NOW, "SYSTIMESTAMP");
            break;
        case HSQLDB:
            newQuery = query.replace(TOKEN_NOW, "NOW()");
            break;
        case DB2:
            newQuery = query.replace(TOKEN_NOW, "CURRENT TIMESTAMP");
            break;
        default:
            throw new IllegalStateException("Unsupported DbType: " + dbType);
        }
        return newQuery;
    }

    /**
     * A statement that needs no user table, one form per dialect, for checking that a connection
     * works.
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
     * Returns a query that should return at least one row with the current database timestamp.
     *
     * @param dbType database type
     * @return sql query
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
            // HSQLDB uses a VALUES statement here instead of a SELECT without FROM.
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

    /**
     * Table and key names are inserted verbatim; only the key values are bound as parameters. At
     * least one key name is required because keyNames[0] is always used.
     */
    public static String getExistQuery(DbType dbType, String tableName, String... keyNames) {
        JavaUtil.nonEmptyParam(keyNames, "keyNames");

        StringBuilder sb = new StringBuilder();

        // SQL Server limits rows with TOP after SELECT, so it has no suffix below.
        if (dbType == DbType.SQLSERVER) {
            sb.append("select top 1 1 from ");
        } else {
            sb.append("select 1 from ");
        }
        sb.append(tableName).append(" where ").append(keyNames[0]).append(" = ?");
        for (int i = 1; i < keyNames.length; i++) {
            String keyName = keyNames[i];
            sb.append(" and ").append(keyName).append(" = ?");
        }

        // Oracle example with keys A and B on table T: "select 1 from T where A = ? and B = ? and
        // ROWNUM <= 1".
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
        return sb.toString();
    }

}
