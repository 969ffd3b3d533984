/*
 * Unchecked wrapper that keeps the SQLException as its cause and classifies it once, at
 * construction, through IpmDbErrorUtil.getErrorType for the given database type.
 */
package com.tibco.pvm.infra.util.db;

import com.tibco.pvm.util.PmDbType;

import java.sql.SQLException;

/**
 * An exception wrapper for {@link SQLException}.
 * 
 */
public class IpmDbException extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Never null: getErrorType returns UNKNOWN when nothing matches.
   */
  private final ErrorType m_errorType;

  public enum ErrorType
  {
    BAD_SQL,
    DB_ACCESS,
    LOCK_ACQUIRE,
    CONSTRAINT,
    DEADLOCK,
    DUPLICATE_KEY,
    RESUME_FAILED,
    UNKNOWN
  }
  
  public IpmDbException(PmDbType dbType, SQLException exception)
  {
    super(exception);
    m_errorType = IpmDbErrorUtil.getErrorType(dbType, exception);
  }
  
  public ErrorType getErrorType()
  {
    return m_errorType;
  }
}
