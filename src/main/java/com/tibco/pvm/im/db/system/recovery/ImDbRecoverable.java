/*
 * Lets a recoverable take part in engine recovery through the JDBC connection of the recovery
 * database block, throwing SQLException on failure.
 */
package com.tibco.pvm.im.db.system.recovery;

import com.tibco.pvm.infra.system.main.IpmRecoveryContext;
import com.tibco.pvm.infra.system.recovery.IpmRecoverable;

import java.sql.Connection;
import java.sql.SQLException;

public interface ImDbRecoverable extends IpmRecoverable 
{
  public void recover(Connection conn, IpmRecoveryContext recoverContext)
      throws SQLException;
}
