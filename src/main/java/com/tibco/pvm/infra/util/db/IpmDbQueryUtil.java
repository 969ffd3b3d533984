package com.tibco.pvm.infra.util.db;

import com.tibco.pvm.util.PmDbType;

/**
 * Handles per-DB syntax replacement in queries.
 */
public class IpmDbQueryUtil
{
  public static final String TOKEN_TRUE = "@TRUE@";
  public static final String TOKEN_FALSE = "@FALSE@";
  public static final String TOKEN_NOW = "@NOW@";
  
  private IpmDbQueryUtil()
  {
  }
  
  /**
   * @param dbType the type of database to fix the queries for
   * @param queries the queries to fix
   * @return the fixed queries
   */
  public static String [] fixQueries(PmDbType dbType, String [] queries)
  {
    // Returns a new array; the input array is left unchanged.
    String [] fixedQueries = new String [queries.length];
    
    for (int i=0; i < queries.length; ++i)
    {
      // Booleans are substituted before @NOW@; the two token sets do not overlap, so the order
      // does not change the output.
      String fixedQuery = fixBooleans(dbType, queries[i]);
      fixedQueries[i] = fixNow(dbType, fixedQuery);
    }
    
    return fixedQueries;
  }

  public static String fixQuery(PmDbType dbType, String query)
  {
    String fixedQuery = fixBooleans(dbType, query);
    return fixNow(dbType, fixedQuery);
  }
  
  /**
   * Replaces every boolean token with the dialect's literal: TRUE/FALSE, 1/0, or lower-case
   * true/false for HSQLDB.
   */
  private static String fixBooleans(PmDbType dbType, String query)
  {
    String newQuery;
    switch (dbType)
    {
      case MARIADB:
      case MYSQL:
      case POSTGRESQL:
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
      // Any type without a case here fails fast rather than leaving tokens unreplaced.
      default:
        throw new IllegalStateException(new StringBuilder("Unsupported DbType: ").append(dbType).toString());
    }
    return newQuery;
  }


  private static String fixNow(PmDbType dbType, String query)
  {
    String newQuery;
    switch (dbType)
    {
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
        throw new IllegalStateException(new StringBuilder("Unsupported DbType: ").append(dbType).toString());
    }
    return newQuery;
  }

  /**
   * Creates the query string used to validate a connection.
   * 
   * @param dbType the database type
   * @return The query string used to validate a connection
   */
  public static String getValidateConnectionQuery(PmDbType dbType)
  {
    // Each dialect needs a statement that is valid without user tables; Oracle, HSQLDB and DB2
    // select from a built-in system table.
    String validateQuery;
    switch (dbType)
    {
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
      // $CASES-OMITTED$
      default:
        throw new IllegalStateException(new StringBuilder("Unsupported DbType: ").append(dbType).toString());
    }
    return validateQuery;
  }

  /**
   * Creates the query string used to get the timestamp from the database
   * 
   * @param dbType the database type
   * @return The query string used to get the timestamp from the database
   */
  public static String getTimestampQuery(PmDbType dbType)
  {
    // HSQLDB uses a VALUES statement here instead of a SELECT without a FROM clause.
    String timestampQuery;
    switch (dbType)
    {
      case MYSQL:
      case SQLSERVER:
      case POSTGRESQL:
      case MARIADB:
        timestampQuery= "select CURRENT_TIMESTAMP";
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
      // $CASES-OMITTED$
      default:
        throw new IllegalStateException(new StringBuilder("Unsupported DbType: ").append(dbType).toString());
    }
    return timestampQuery;
  }
}
