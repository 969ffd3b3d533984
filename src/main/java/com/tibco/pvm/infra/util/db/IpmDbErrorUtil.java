/*
 * Classifies a SQLException into an IpmDbException.ErrorType by matching its vendor error code, or
 * its SQL state for PostgreSQL, against per-database code tables, and maps that type to a numeric
 * engine fault code. getEngineFaultCode calls getErrorType, which calls getErrorCode to extract
 * the code as a string. The tables are built once in the static initializer and only read
 * afterwards; a database type without a table, or a code found in no list, yields UNKNOWN.
 */
package com.tibco.pvm.infra.util.db;

import com.tibco.pvm.infra.util.db.IpmDbException.ErrorType;
import com.tibco.pvm.util.PmDbType;

import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;

/**
 * A utility class to determine the nature of a given SQLException
 */
public class IpmDbErrorUtil
{
  /**
   * Maps database type to (error type to codes); codes are kept as strings so numeric vendor codes
   * and alphanumeric PostgreSQL SQL states compare the same way.
   */
  private final static Map<PmDbType, Map<ErrorType, String[]>> errorCodes;
  
  static
  {
    // EnumMaps iterate in enum declaration order, which fixes the order in which getErrorType
    // checks the lists.
    errorCodes = new EnumMap<PmDbType, Map<ErrorType, String[]>>(PmDbType.class);

    Map<ErrorType, String[]> db2Codes = new EnumMap<ErrorType, String[]>(ErrorType.class);
    db2Codes.put(ErrorType.BAD_SQL, new String [] {"-491", "-441", "-408", "-301", "-206", "-204", "-199", "-128", "-115", "-109", "-104", "-097", "-029", "-007"});
    db2Codes.put(ErrorType.DB_ACCESS, new String [] {"-971", "-904"});
    db2Codes.put(ErrorType.CONSTRAINT, new String [] {"-667", "-603", "-545", "-544", "-543", "-532", "-531", "-530", 
                                                      "-407"});
    db2Codes.put(ErrorType.DEADLOCK, new String [] {"-913", "-911"});
    db2Codes.put(ErrorType.DUPLICATE_KEY, new String [] {"-803"});
    errorCodes.put(PmDbType.DB2, db2Codes);

    Map<ErrorType, String[]> hsqldbCodes = new EnumMap<ErrorType, String[]>(ErrorType.class);
    hsqldbCodes.put(ErrorType.BAD_SQL, new String [] {"-28", "-22"});
    hsqldbCodes.put(ErrorType.DB_ACCESS, new String [] {"-80"});
    hsqldbCodes.put(ErrorType.CONSTRAINT, new String [] {"-9"});
    hsqldbCodes.put(ErrorType.DUPLICATE_KEY, new String [] {"-104"});
    errorCodes.put(PmDbType.HSQLDB, hsqldbCodes);
    
    Map<ErrorType, String[]> sqlserverCodes = new EnumMap<ErrorType, String[]>(ErrorType.class);
    sqlserverCodes.put(ErrorType.BAD_SQL, new String [] {"156", "170", "207", "208", "209"});
    sqlserverCodes.put(ErrorType.DB_ACCESS, new String [] {"4060"});
    sqlserverCodes.put(ErrorType.LOCK_ACQUIRE, new String [] {"1222"});
    sqlserverCodes.put(ErrorType.CONSTRAINT, new String [] {"544", "8114", "8115"});
    sqlserverCodes.put(ErrorType.DEADLOCK, new String [] {"1205"});
    sqlserverCodes.put(ErrorType.RESUME_FAILED, new String [] {"3971"});
    sqlserverCodes.put(ErrorType.DUPLICATE_KEY, new String [] {"2601", "2627"});
    errorCodes.put(PmDbType.SQLSERVER, sqlserverCodes);
    
    Map<ErrorType, String[]> mysqlCodes = new EnumMap<ErrorType, String[]>(ErrorType.class);
    mysqlCodes.put(ErrorType.BAD_SQL, new String [] {"1054", "1064", "1146"});
    mysqlCodes.put(ErrorType.DB_ACCESS, new String [] {"1"});
    mysqlCodes.put(ErrorType.LOCK_ACQUIRE, new String [] {"1205"});
    mysqlCodes.put(ErrorType.CONSTRAINT, new String [] {"630",
                                                        "839",
                                                        "840",
                                                        "893",
                                                        "1169",
                                                        "1215",
                                                        "1216",
                                                        "1217",
                                                        "1364",
                                                        "1451",
                                                        "1452",
                                                        "1557"
    });  
    mysqlCodes.put(ErrorType.DEADLOCK, new String [] {"1213"});
    mysqlCodes.put(ErrorType.DUPLICATE_KEY, new String [] {"1062"});

    errorCodes.put(PmDbType.MYSQL, mysqlCodes);

    Map<ErrorType, String[]> oracleCodes = new EnumMap<ErrorType, String[]>(ErrorType.class);
    oracleCodes.put(ErrorType.BAD_SQL, new String [] {"900", "903", "904", "917", "936", "942", "6550", "17006"});
    oracleCodes.put(ErrorType.DB_ACCESS, new String [] {"17002", "17447"});
    oracleCodes.put(ErrorType.LOCK_ACQUIRE, new String [] {"54", "30006"});
    oracleCodes.put(ErrorType.CONSTRAINT, new String [] {"1400", "1722", "2291", "2292"});
    oracleCodes.put(ErrorType.DEADLOCK, new String [] {"60"});
    oracleCodes.put(ErrorType.DUPLICATE_KEY, new String [] {"1"});
    errorCodes.put(PmDbType.ORACLE, oracleCodes);

    // PostgreSQL entries are five-character SQL states, matched against getSQLState rather than
    // the numeric error code.
    Map<ErrorType, String[]> postgresCodes = new EnumMap<ErrorType, String[]>(ErrorType.class);
    postgresCodes.put(ErrorType.BAD_SQL, new String [] {"42P01", "03000", "42000", "42601", "42602", "42622", "42804"});
    postgresCodes.put(ErrorType.DB_ACCESS, new String [] {"53000", "53100", "53200", "53300"});
    postgresCodes.put(ErrorType.LOCK_ACQUIRE, new String [] {"55P03"});
    postgresCodes.put(ErrorType.CONSTRAINT, new String [] {"23000", "23502", "23503", "23514"});
    postgresCodes.put(ErrorType.DEADLOCK, new String [] {"40P01"});
    postgresCodes.put(ErrorType.DUPLICATE_KEY, new String [] {"23505"});
    errorCodes.put(PmDbType.POSTGRESQL, postgresCodes);
  }
  
  /**
   * Only static methods; no instances.
   */
  private IpmDbErrorUtil()
  {
  }
  
  public static ErrorType getErrorType(PmDbType dbType, SQLException ex)
  {
    Map<ErrorType, String[]> codes = errorCodes.get(dbType);
    String errorCode = getErrorCode(dbType, ex);
    // MARIADB has no table here, so it always classifies as UNKNOWN.
    if (codes == null)
    {
      return ErrorType.UNKNOWN;
    }
    // Linear scan in ErrorType declaration order; the first list containing the code decides, e.g.
    // MySQL code 1213 returns DEADLOCK while 1205 returns LOCK_ACQUIRE.
    for (Map.Entry<ErrorType, String[]> entry : codes.entrySet())
    {
      for (String code : entry.getValue())
      {
        // The comparison is called on the listed code, so a null SQL state from getSQLState never
        // matches and falls through to UNKNOWN.
        if (code.equals(errorCode))
        {
          return entry.getKey();
        }
      }
    }
    return ErrorType.UNKNOWN;
  }

  /**
   * Example: an Oracle exception with error code 60 resolves to DEADLOCK and returns 900105; any
   * unmatched or unlisted case returns 900100.
   */
  public static int getEngineFaultCode(PmDbType dbType, SQLException ex)
  {
    ErrorType errorType = getErrorType(dbType, ex);

    // 900100 is the fallback for UNKNOWN; each other ErrorType gets its own code from 900101 to
    // 900107.
    int errorCode = 900100;
    if (errorType != null)
    {
      switch (errorType)
      {
        case BAD_SQL:
          errorCode = 900101;
          break;
        case DB_ACCESS:
          errorCode = 900102;
          break;
        case LOCK_ACQUIRE:
          errorCode = 900103;
          break;
        case CONSTRAINT:
          errorCode = 900104;
          break;
        case DEADLOCK:
          errorCode = 900105;
          break;
        case DUPLICATE_KEY:
          errorCode = 900106;
          break;
        case RESUME_FAILED:
          errorCode = 900107;
          break;
        case UNKNOWN:
        default:
          errorCode = 900100;
          break;
      }
    }
    return errorCode;
  }

  // returns the vendor error code as a string (the SQL state for Postgres)
  private static String getErrorCode(PmDbType dbType, SQLException ex)
  {
    String errorCode;
    // PostgreSQL is matched by SQL state; every other type by the integer vendor code turned into
    // a string, e.g. 1062 becomes "1062".
    if (dbType == PmDbType.POSTGRESQL)
    {
      errorCode = ex.getSQLState();
    }
    else
    {
      // walk the cause chain until a non-zero error code is found...
      SQLException current = ex;
      // A wrapper exception may carry code 0 while its cause holds the real one; e.g. code 0
      // wrapping a SQLException with 1213 yields 1213. The walk stops at the first non-zero code
      // or when the cause is not a SQLException.
      while ((current.getErrorCode() == 0) && (current.getCause() instanceof SQLException))
      {
        current = (SQLException)current.getCause();
      }
      // If every link has code 0 the result is "0", which no table lists, so the type becomes
      // UNKNOWN.
      errorCode = Integer.toString(current.getErrorCode());
    }
    return errorCode;
  }
}
